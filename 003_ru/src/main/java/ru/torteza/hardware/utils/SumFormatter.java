/*
 * Turns money amounts into display strings. Integer amounts are in minor units and are divided by
 * 100; doubles are taken as major units. Every amount is printed with exactly two fraction digits,
 * no grouping, and a dot or comma separator. The getMoney overloads instead spell an amount in
 * words through MoneyText.
 */
package ru.torteza.hardware.utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.torteza.cash.Sum;
import ru.torteza.system.util.MoneyText;

public class SumFormatter
        implements Serializable {

    public static String format(int sum) {
        // A new DecimalFormat is built on each call, so no formatter instance is shared between
        // callers; only the decimal separator is replaced, and the other symbols come from the
        // default locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        // Example: 12345 gives "123.45" and -5 gives "-0.05".
        return df.format(sum / 100.0);
    }

    /**
     * Сумма в минорных единицах
     */
    public static String format(long sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        // Same steps as the int overload; for example, 100L gives "1.00".
        return df.format(sum / 100.0);
    }

    /**
     * Суммы в мажорных единицах со знаком .
     */
    public static String format(double sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum);
    }

    /**
     * Сумма в минорных единицах
     */
    public static String formatComma(int sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        // Same as format(int) except for the separator; for example, 12345 gives "123,45".
        dfs.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum / 100.0);
    }

    /**
     * Суммы в мажорных единицах со знаком ,
     */
    public static String formatComma(double sum) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df.format(sum);
    }

    public static String formatRound(int sum) {//if not round - return with fraction digits
        String strSum = "";
        // Example: 1200 has no cents and yields "12". 1250 goes through format(int) and yields
        // "12.50". For -150 the remainder is -50, so it also keeps its fraction and gives "-1.50".
        if (!(sum % 100 == 0)) {
            strSum = format(sum);
        } else {
            strSum = String.valueOf(sum / 100);
        }
        return strSum;
    }

    /**
     * Получение текстовой строки представления
     * cуммы (в мажорных единицах измерения)
     *
     * @param money сумма (в мажорных единицах измерения)
     * @return сумма прописью
     */
    public static String getMoney(double money) {
        MoneyText moneyText = new MoneyText();
        StringBuilder builder = new StringBuilder();
        // The words are written by the static MoneyText.appendWords into the builder, whose text
        // is returned.
        MoneyText.appendWords(money, builder);
        return builder.toString();
    }

    /**
     * Получение текстовой строки представления
     * cуммы (в минорных единицах измерения)
     *
     * @param money сумма (в минорных единицах измерения)
     * @return сумма прописью
     */
    public static String getMoney(int money) {
        MoneyText moneyText = new MoneyText();
        // The minor-unit amount is passed unchanged to the static MoneyText.toWords.
        return MoneyText.toWords(money);
    }

    public static String getMoney(Sum sum) {
        MoneyText moneyText = new MoneyText();
        // The amount comes from sum.getSum(), so a null sum throws NullPointerException here.
        return MoneyText.toWords(sum.getSum());
    }

}
