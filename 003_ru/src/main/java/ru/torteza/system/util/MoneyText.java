/*
 * Builds the text in two steps. The public methods split a sum into whole roubles and kopecks. The
 * private toWords then spells the roubles in groups of three digits, from the rouble group up to
 * billions, and appends the kopecks as two digits with the right noun. groupWords spells one group
 * and picks its noun through form, which applies the Russian rules for 1, for 2 to 4 and for the
 * rest. The tables hold no changing state, so every method is static.
 */
package ru.torteza.system.util;

/**
 * Сумма прописью: a sum of money in Russian words, roubles in words and kopecks in digits, as
 * printed on receipts ("сто двадцать три рубля 45 копеек").
 */
public class MoneyText {

    /**
     * Two rows of unit words: row 0 is masculine, and row 1 is feminine (одна, две) for thousands.
     * Index 0 is empty, so a zero digit adds no word.
     */
    private static final String[][] ONES = {
            {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
            {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"}};
    /**
     * Used instead of TENS and ONES for 10 to 19, indexed by the value minus 10.
     */
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать",
            "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят",
            "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
    /**
     * Indexed by the hundreds digit; 0 adds nothing.
     */
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот",
            "шестьсот", "семьсот", "восемьсот", "девятьсот"};
    /** Each group of three digits: its forms for 1, 2..4 and 5..0, and whether it is feminine. */
    private static final String[][] GROUPS = {
            {"рубль", "рубля", "рублей", "m"},
            {"тысяча", "тысячи", "тысяч", "f"},
            {"миллион", "миллиона", "миллионов", "m"},
            {"миллиард", "миллиарда", "миллиардов", "m"}};

    /**
     * A sum in minor units (kopecks).
     */
    public static String toWords(int minor) {
        // The sign goes with the rouble part. For -150, roubles is -1 and the inner method writes
        // the minus. For -50, roubles is 0, so the minus is added here: минус ноль рублей 50
        // копеек.
        String text = toWords((long) minor / 100, Math.abs(minor % 100));
        return minor < 0 && minor > -100 ? "минус " + text : text;
    }

    /**
     * A sum in major units (roubles), rounded to kopecks.
     */
    public static String toWords(double major) {
        // Rounds to whole kopecks first: 2000.05 gives 200005 kopecks, then 2000 roubles and 5
        // kopecks, which is две тысячи рублей 05 копеек.
        long minor = Math.round(major * 100);
        String text = toWords(minor / 100, Math.abs(minor % 100));
        return minor < 0 && minor > -100 ? "минус " + text : text;
    }

    public static void appendWords(double major, StringBuilder builder) {
        builder.append(toWords(major));
    }

    private static String toWords(long roubles, long kopecks) {
        StringBuilder sb = new StringBuilder();
        // A negative rouble part gets one минус and is made positive.
        if (roubles < 0) {
            sb.append("минус ");
            roubles = -roubles;
        }
        // Zero roubles are spelled ноль рублей, because the group loop would not run.
        if (roubles == 0) {
            sb.append("ноль ").append(GROUPS[0][2]);
        } else {
            long rest = roubles;
            String[] parts = new String[GROUPS.length];
            // Takes groups from the lowest. For 2001000 the groups are 0, 1 and 2, which give
            // рублей, одна тысяча and два миллиона. The loop stops once no digits remain, so
            // unused higher groups stay null.
            for (int g = 0; g < GROUPS.length && rest > 0; g++) {
                int group = (int) (rest % 1000);
                rest /= 1000;
                // The rouble group always names its unit; higher groups only when they are not zero.
                if (group != 0 || g == 0) {
                    parts[g] = groupWords(group, GROUPS[g]);
                }
            }
            // Joins the groups from the highest down, each followed by a space, and setLength then
            // drops the last space.
            for (int g = GROUPS.length - 1; g >= 0; g--) {
                if (parts[g] != null) {
                    sb.append(parts[g]).append(' ');
                }
            }
            sb.setLength(sb.length() - 1);
        }
        // Kopecks below 10 get a leading zero, so 5 prints as 05 копеек.
        sb.append(' ').append(kopecks < 10 ? "0" : "").append(kopecks).append(' ')
                .append(form(kopecks, "копейка", "копейки", "копеек"));
        return sb.toString();
    }

    private static String groupWords(int group, String[] names) {
        StringBuilder sb = new StringBuilder();
        // Only the thousand group is marked f, so only thousands use одна and две.
        int feminine = "f".equals(names[3]) ? 1 : 0;
        append(sb, HUNDREDS[group / 100]);
        int tens = group % 100;
        // 10 to 19 take a single word; other values take the tens word and the unit word, each
        // empty for a zero digit, so 20 is двадцать and 7 is семь.
        if (tens >= 10 && tens < 20) {
            append(sb, TEENS[tens - 10]);
        } else {
            append(sb, TENS[tens / 10]);
            append(sb, ONES[feminine][tens % 10]);
        }
        // The noun follows the whole group value, so a group of 0 still gets the many form; a zero
        // rouble group thus gives just рублей.
        append(sb, form(group, names[0], names[1], names[2]));
        return sb.toString();
    }

    /**
     * Skips empty words and puts one space between the others, so empty table entries leave no
     * double spaces.
     */
    private static void append(StringBuilder sb, String word) {
        if (!word.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
    }

    /**
     * Chooses the form from the last two digits: 11 to 14 take many, then 1 takes one, 2 to 4 take
     * few, and all others take many. So 1 рубль, 3 рубля, 12 рублей, 21 рубль.
     */
    private static String form(long n, String one, String few, String many) {
        long tens = n % 100;
        long units = n % 10;
        if (tens >= 11 && tens <= 14) {
            return many;
        }
        if (units == 1) {
            return one;
        }
        if (units >= 2 && units <= 4) {
            return few;
        }
        return many;
    }
}
