package ru.torteza.input.model.field.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Класс проверки данных с использованием спецсимволов для описания структуры строки.
 * Спецсимволы:
 * "#" 	Цифра.
 * "L" 	Буква латинского алфавита в верхнем регистре.
 * "l" 	Буква латинского алфавита в нижнем регистре.
 * "R" 	Буква русского алфавита в верхнем регистре.
 * "r" 	Буква русского алфавита в нижнем регистре.
 * "H" 	Шестнадцатеричная цифра (0-9, a-f, A-F).
 * "I" 	Римская цифра.
 * "?" 	После L, l, R, r - дополнительно разрешает цифры.
 * "*" 	После L, l, R, r - дополнительно разрешает цифры и спецсимволы.
 * "{n}" 	Повторение предыдущего правила n раз, например #{5} – пять цифр.
 * "\" 	Экранирование следующего символа.
 * Остальные символы маски должны совпадать с символами данных.
 */
public class Gin2sValidator implements Validator {
    /**
     * One entry per data character: a rule letter, a letter with '?' or '*', a backslash with the
     * escaped character, or a literal character.
     */
    private final List<String> maskSymbols;

    private static final String SHARP = "#";
    private static final String UPPERCASE_ENG = "L";
    private static final String LOWERCASE_ENG = "l";
    private static final String UPPERCASE_RUS = "R";
    private static final String LOWERCASE_RUS = "r";
    private static final String HEXADECIMAL = "H";
    private static final String ROMAN_NUMERALS = "I";
    private static final String UPPERCASE_ENG_NUMBERS = UPPERCASE_ENG + "?";
    private static final String LOWERCASE_ENG_NUMBERS = LOWERCASE_ENG + "?";
    private static final String UPPERCASE_RUS_NUMBERS = UPPERCASE_RUS + "?";
    private static final String LOWERCASE_RUS_NUMBERS = LOWERCASE_RUS + "?";
    private static final String UPPERCASE_ENG_NUMBERS_SYMBOLS = UPPERCASE_ENG + "*";
    private static final String LOWERCASE_ENG_NUMBERS_SYMBOLS = LOWERCASE_ENG + "*";
    private static final String UPPERCASE_RUS_NUMBERS_SYMBOLS = UPPERCASE_RUS + "*";
    private static final String LOWERCASE_RUS_NUMBERS_SYMBOLS = LOWERCASE_RUS + "*";
    private static final String SLASH = "\\";

    private final static List<Character> SPECIAL_SYMBOLS = Arrays.asList(' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')',
            '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', ']', '^', '_', '{', '}', '|', '~');

    private final static List<Character> ROMAN_SYMBOLS = Arrays.asList('I', 'V', 'X', 'L', 'C', 'D', 'M');

    /**
     * Конструктор на основе маски правил
     *
     * @param mask Строка с маской правил
     */
    public Gin2sValidator(String mask) {
        maskSymbols = parseMask(mask);
    }

    @Override
    public boolean validate(String data) {
        // An empty mask accepts anything, including null. Otherwise an empty value always fails.
        if (maskSymbols.isEmpty())
            return true;
        if (data == null || data.length() == 0)
            return false;
        List<Character> dataSymbols = parseData(data);
        // Repeats are already expanded, so the data needs exactly one character per entry.
        // "LL-#{3}" gives six entries and matches "AB-123".
        if (dataSymbols.size() != maskSymbols.size())
            return false;

        for (int i = 0; i < dataSymbols.size(); i++) {
            char dataChar = dataSymbols.get(i);
            boolean isValid;

            // Entries are compared as whole strings, so "L?" never falls into the plain "L"
            // branch. An escaped entry compares only the character after the backslash. Any other
            // entry, such as "-", must equal the data character.
            if (SHARP.equals(maskSymbols.get(i)))
                isValid = isNumber(dataChar);
            else if (UPPERCASE_ENG.equals(maskSymbols.get(i)))
                isValid = isUpperCaseEng(dataChar);
            else if (LOWERCASE_ENG.equals(maskSymbols.get(i)))
                isValid = isLowerCaseEng(dataChar);
            else if (UPPERCASE_RUS.equals(maskSymbols.get(i)))
                isValid = isUpperCaseRus(dataChar);
            else if (LOWERCASE_RUS.equals(maskSymbols.get(i)))
                isValid = isLowerCaseRus(dataChar);
            else if (HEXADECIMAL.equals(maskSymbols.get(i)))
                isValid = isHexDecimal(dataChar);
            else if (ROMAN_NUMERALS.equals(maskSymbols.get(i)))
                isValid = isRoman(dataChar);

            else if (UPPERCASE_ENG_NUMBERS.equals(maskSymbols.get(i)))
                isValid = isUpperCaseEng(dataChar) || isNumber(dataChar);
            else if (LOWERCASE_ENG_NUMBERS.equals(maskSymbols.get(i)))
                isValid = isLowerCaseEng(dataChar) || isNumber(dataChar);
            else if (UPPERCASE_RUS_NUMBERS.equals(maskSymbols.get(i)))
                isValid = isUpperCaseRus(dataChar) || isNumber(dataChar);
            else if (LOWERCASE_RUS_NUMBERS.equals(maskSymbols.get(i)))
                isValid = isLowerCaseRus(dataChar) || isNumber(dataChar);
            else if (UPPERCASE_ENG_NUMBERS_SYMBOLS.equals(maskSymbols.get(i)))
                isValid = isUpperCaseEng(dataChar) || isNumber(dataChar) || isSpecialSymbol(dataChar);
            else if (LOWERCASE_ENG_NUMBERS_SYMBOLS.equals(maskSymbols.get(i)))
                isValid = isLowerCaseEng(dataChar) || isNumber(dataChar) || isSpecialSymbol(dataChar);
            else if (UPPERCASE_RUS_NUMBERS_SYMBOLS.equals(maskSymbols.get(i)))
                isValid = isUpperCaseRus(dataChar) || isNumber(dataChar) || isSpecialSymbol(dataChar);
            else if (LOWERCASE_RUS_NUMBERS_SYMBOLS.equals(maskSymbols.get(i)))
                isValid = isLowerCaseRus(dataChar) || isNumber(dataChar) || isSpecialSymbol(dataChar);
            else if (maskSymbols.get(i).startsWith(SLASH))
                isValid = maskSymbols.get(i).substring(1).equals(String.valueOf(dataChar));
            else
                isValid = maskSymbols.get(i).equals(String.valueOf(dataChar));

            if (!isValid)
                return false;
        }
        return true;
    }

    /**
     * Функция проверьи символа с описанием цифры
     *
     * @param dataChar Символ для проврки
     * @return true - символ является цифрой, иначе false
     */
    private static boolean isNumber(char dataChar) {
        if (dataChar >= '0' && dataChar <= '9')
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа с описанием символа в верхнем регистре латинского алфавита
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в диапазон, иначе false
     */
    private static boolean isUpperCaseEng(char dataChar) {
        // 65 to 90 are 'A' to 'Z'.
        if (dataChar >= 65 && dataChar <= 90)
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа с описанием символа в нижнем регистре латинского алфавита
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в диапазон, иначе false
     */
    private static boolean isLowerCaseEng(char dataChar) {
        // 97 to 122 are 'a' to 'z'.
        if (dataChar >= 97 && dataChar <= 122)
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа с описанием символа в верхнем регистре русского алфавита
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в диапазон, иначе false
     */
    private static boolean isUpperCaseRus(char dataChar) {
        // 1040 to 1071 are 'А' to 'Я'. 'Ё' (1025) lies outside the range and is rejected.
        if (dataChar >= 1040 && dataChar <= 1071)
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа с описанием символа в нижнем регистре русского алфавита
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в диапазон, иначе false
     */
    private static boolean isLowerCaseRus(char dataChar) {
        // 1072 to 1103 are 'а' to 'я'. 'ё' (1105) lies outside the range and is rejected.
        if (dataChar >= 1072 && dataChar <= 1103)
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа на специальные символы
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в список специальных символов, иначе false
     */
    private static boolean isSpecialSymbol(char dataChar) {
        // Backslash and backtick are not in the list.
        if (SPECIAL_SYMBOLS.contains(dataChar))
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа в шестнадцатиричном формате
     *
     * @param dataChar Символ для проврки
     * @return true - символ является шестнадцатеричной цифрой, иначе false
     */
    private static boolean isHexDecimal(char dataChar) {
        if ((dataChar >= '0' && dataChar <= '9') || (dataChar >= 'a' && dataChar <= 'f') || (dataChar >= 'A' && dataChar <= 'F'))
            return true;
        else
            return false;
    }

    /**
     * Функция проверьи символа на римскую цифру
     *
     * @param dataChar Символ для проврки
     * @return true - символ попадает в список римских цифр, иначе false
     */
    private static boolean isRoman(char dataChar) {
        // Only uppercase letters count, so "iv" fails.
        if (ROMAN_SYMBOLS.contains(dataChar))
            return true;
        else
            return false;
    }

    /**
     * Функция преобразует входную строку с маской к виду пригодному для дальнейшей проверки входного значения
     *
     * @param mask Маска со спецсимволами для описания проверки
     * @return Список символов полученной строки
     */
    private static List<String> parseMask(String mask) {
        // The mask is consumed from the front. Each branch cuts off what it read and resets i to
        // 0, so i is always 0 when a branch runs. The loop ends when the mask is empty.
        List<String> maskSymbols = new ArrayList<String>();

        for (int i = 0; i < mask.length(); ) {
            // '#', 'H' and 'I' take only an optional '{n}'. A '?' or '*' after them is read as a
            // separate literal character.
            if (mask.charAt(i) == '#' || mask.charAt(i) == 'H' || mask.charAt(i) == 'I') { //правила состоящие из 1 символа и повторения
                if (1 != (mask.length() - i) && mask.charAt(i + 1) == '{') {
                    // The count runs up to the first '}' left in the mask. "#{5}" adds five "#"
                    // entries and "#{0}" adds none. A count that is not a number makes
                    // Integer.parseInt throw.
                    String count = mask.substring(i + 2, mask.indexOf('}'));
                    for (int j = 0; j < Integer.parseInt(count); j++) {
                        maskSymbols.add(String.valueOf(mask.charAt(i)));
                    }
                    mask = mask.substring(i + 2 + count.length() + 1);
                    i = 0;

                } else {
                    maskSymbols.add(String.valueOf(mask.charAt(i)));
                    mask = mask.substring(i + 1);
                    i = 0;
                }
            } else if (mask.charAt(i) == 'L' || mask.charAt(i) == 'l' || mask.charAt(i) == 'R' || mask.charAt(i) == 'r') { //правила состоящие из 2 символов и повторения
                // A '{' straight after L, l, R or r repeats the bare letter.
                if (1 != (mask.length() - i) && mask.charAt(i + 1) == '{') {
                    String count = mask.substring(i + 2, mask.indexOf('}'));
                    for (int j = 0; j < Integer.parseInt(count); j++) {
                        maskSymbols.add(String.valueOf(mask.charAt(i)));
                    }
                    mask = mask.substring(i + 2 + count.length() + 1);
                    i = 0;
                } else if (1 != (mask.length() - i) && (mask.charAt(i + 1) == '*' || mask.charAt(i + 1) == '?')) {
                    // '?' or '*' joins the letter into a two-character entry such as "L?". A
                    // following '{n}' repeats that pair, so "L?{3}" adds "L?" three times.
                    if (2 != (mask.length() - i) && mask.charAt(i + 2) == '{') {
                        String count = mask.substring(i + 3, mask.indexOf('}'));
                        for (int j = 0; j < Integer.parseInt(count); j++) {
                            maskSymbols.add(mask.substring(i, i + 2));
                        }
                        mask = mask.substring(i + 3 + count.length() + 1);
                        i = 0;
                    } else {
                        maskSymbols.add(mask.substring(i, i + 2));
                        mask = mask.substring(i + 2);
                        i = 0;
                    }
                } else {
                    maskSymbols.add(String.valueOf(mask.charAt(i)));
                    mask = mask.substring(i + 1);
                    i = 0;
                }
            } else if (mask.charAt(i) == '\\') { //правила состоящие из 2 символов
                // The backslash and the next character form one entry, so "\#" matches a literal
                // '#'.
                if (1 != (mask.length() - i)) {
                    maskSymbols.add(String.valueOf(mask.substring(i, i + 2)));
                    mask = mask.substring(i + 2);
                    i = 0;
                } else {
                    mask = mask.substring(i + 1);
                    i = 0;
                }
            } else { //одиночный символ, совпадающий с символом данных
                // Everything else, including '{', '}', '?' and '*' outside a rule, must match the
                // data character exactly.
                maskSymbols.add(String.valueOf(mask.charAt(i)));
                mask = mask.substring(i + 1);
                i = 0;
            }
        }
        return maskSymbols;
    }

    /**
     * Функция преобразует входное значение в список символов.
     *
     * @param data проверяемое значение
     * @return Список символов полученной строки
     */
    private static List<Character> parseData(String data) {
        List<Character> dataSymbols = new ArrayList<Character>();
        // Each char is one UTF-16 unit, so a character outside the BMP takes two mask entries.
        for (char ch : data.toCharArray()) {
            dataSymbols.add(ch);
        }
        return dataSymbols;
    }

}
