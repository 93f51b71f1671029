/*
 * Text helpers for the screens. They fill a title with a value, set label text, wrap strings as
 * Swing HTML and format Sum amounts. formatSum either uses the Sum's own toString or, when
 * AppDefaults says to hide the currency, a plain decimal built from the basic sum in hundredths.
 * Most methods pass null through or return a fixed default instead of throwing.
 */
package ru.torteza.skin.smoke.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.syvovio.gui.widgets.Label;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.cash.Sum;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class TextFormatter {

    /**
     * Only "{" is checked. A title that contains "{" is handed to MessageFormat, which also treats
     * single quotes as escape characters.
     */
    public static boolean hasPlaceholder(String titleStr) {
        if (titleStr == null || titleStr.isEmpty() || !titleStr.contains("{")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Without a placeholder the value is appended after a space, so "Sum" with "10" gives "Sum
     * 10".
     */
    public static String formatWithParam(String titleStr, String param) {
        if (hasPlaceholder(titleStr)) {
            return MessageFormat.format(titleStr, param);
        } else {
            return titleStr + " " + param;
        }
    }

    /**
     * A null sum adds nothing. Identical formatted strings collapse in the set.
     */
    public static void addFormattedSum(String titleStr, Set<String> commonSet, Sum param) {
        if (param == null) {
            return;
        }
        commonSet.add(formatWithParam(titleStr, formatSum(param)));
    }

    /**
     * Any failure is logged instead of thrown, including a widget that is not a JLabel.
     */
    public static void setLabelText(Label label, String key) {
        try {

            if (label != null) {
                Object obj = label.getWidget();
                JLabel jl = (JLabel) obj;
                jl.setText(MessageBundles.getMessage(key));
            }
        } catch (Exception ex) {
            Logger.getLogger("gui").error(ex);
        }
    }

    public static void setLabelSum(JLabel label, Sum sum) {
        if (label != null
                && sum != null) {
            label.setText(formatSum(sum));
        }
    }

    /**
     * Returns null for a null sum. The currency flag is read on every call.
     */
    public static String formatSum(Sum sum) {
        String result = null;
        if (sum != null) {
            result = AppDefaults.getInstance().isEmptyCurrency() ? formatSumNoCurrency(sum) : sum.toString();
        }
        return result;
    }

    /**
     * Only adds the prefix and leaves newlines alone. Null and strings that already start with
     * <html> are returned unchanged.
     */
    public static String wrapHtml(String title) {
        if (title != null && !title.startsWith("<html>")) {
            return new StringBuilder("<html>").append(title).toString();
        }
        return title;
    }

    /**
     * Unlike wrapHtml, null becomes "<html>" and newlines become <br>.
     */
    public static String normalizeHtml(String title) {
        String help = title != null ? title : "";
        if (help.contains("\n")) {
            help = help.replace("\n", "<br>");
        }
        if (!help.startsWith("<html>")) {
            return new StringBuilder("<html>").append(help).toString();
        }
        return help;
    }

    public static String wrapHtmlAligned(String title, String align) {
        if (title != null && !title.startsWith("<html>")) {
            return new StringBuilder("<html><p align='").append(align).append("'>").append(title).toString();
        }
        return title;

    }

    public static String wrapHtmlCentered(String title) {
        return wrapHtmlAligned(title, "center");
    }

    /**
     * The basic sum is in hundredths: 12345 gives "123.45" and 500 gives "5.00".
     */
    private static String formatSumNoCurrency(Sum sum) {
        if (sum == null) {
            return "0.00";
        }
        DecimalFormat df = createAmountFormat();
        return df.format((double) sum.getBasicSum() / 100);
    }

    /**
     * Whole amounts drop the decimals, so 12300 gives "123" while 12345 gives "123.45". Null gives
     * "0".
     */
    public static String formatBasicSum(Sum sum) {
        if (sum == null) {
            return "0";
        }
        if (sum.getBasicSum() % 100 != 0) {
            DecimalFormat df = createAmountFormat();
            return df.format((double) sum.getBasicSum() / 100);
        } else {
            return (sum.getBasicSum() / 100) + "";
        }
    }

    /**
     * Always two decimals, a dot as separator whatever the default locale, and no grouping, so
     * 123456 hundredths gives "1234.56".
     */
    private static DecimalFormat createAmountFormat() {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingUsed(false);
        return df;
    }
}
