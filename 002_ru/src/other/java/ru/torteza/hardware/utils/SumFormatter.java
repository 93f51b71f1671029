/*
 * Formats money amounts as text with exactly two fraction digits and no digit grouping. The
 * integer overloads treat the value as hundredths and divide it by 100, while the double overloads
 * format the value as given. format uses '.' as the separator and formatComma uses ','.
 * formatRound drops the fraction for whole amounts, and getMoney hands off to MoneyToStr. Each
 * call builds its own DecimalFormat, so calls share no state.
 */
package ru.torteza.hardware.utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.torteza.cash.Sum;
import ru.torteza.system.util.MoneyToStr;

public class SumFormatter implements Serializable
{
    /**
     * Divides by 100 first, so 12345 becomes "123.45", 5 becomes "0.05" and -150 becomes "-1.50".
     */
    public static String format(int sum)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);

        // getDecimalFormatSymbols returns a copy, so the new separator takes effect only once it
        // is set back on the format.
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator ('.');
        df.setDecimalFormatSymbols (dfs);
        // Without this, the default locale's grouping would appear in large sums; under an English
        // locale 1234567 would print as "12,345.67".
        df.setGroupingUsed(false);

        return df.format(sum/100.0);
    }
    /**
     * Gives the same output as the int overload for long amounts.
     */
    public static String format(long sum)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator ('.');
        df.setDecimalFormatSymbols (dfs);
        df.setGroupingUsed(false);

        return df.format(sum/100.0);
    }
    /**
     * Does not divide, so 1.5 gives "1.50"; further digits are rounded to two places.
     */
    public static String format(double sum)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator ('.');
        df.setDecimalFormatSymbols (dfs);
        df.setGroupingUsed(false);

        return df.format(sum);
    }

    /**
     * Comma variant of the int overload: 12345 becomes "123,45".
     */
    public static String formatComma(int sum)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);


        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator (',');
        df.setDecimalFormatSymbols (dfs);
        df.setGroupingUsed(false);

        return df.format(sum/100.0);
    }
    public static String formatComma(double sum)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);

        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator (',');
        df.setDecimalFormatSymbols (dfs);
        df.setGroupingUsed(false);

        return df.format(sum);
    }

    /**
     * Whole amounts lose their fraction: 500 gives "5", while 550 goes through format and gives
     * "5.50".
     */
    public static String formatRound(int sum)
    {
        if ((sum % 100) != 0)
        return format(sum);
        else return (sum/100) + "";
    }


    public static String getMoney(double money)
    {
        MoneyToStr mts = new MoneyToStr();
        return mts.getMoney(money);
    }

    public static String getMoney(int money)
    {
        MoneyToStr mts = new MoneyToStr();
        return mts.format(money);
    }

    /**
     * The Sum argument must not be null, since getSum is called on it directly.
     */
    public static String getMoney(Sum sum)
    {
        MoneyToStr mts = new MoneyToStr();
        return mts.format(sum.getSum());
    }
}
