package ru.torteza.hardware.utils;

/**
 * Text fields of fixed width for fiscal registers. The fixed-width forms cut a longer text and pad
 * a shorter one with spaces on the right, so "ab" at width 4 gives "ab  "; the limiting forms only
 * cut. A null text counts as empty.
 */
public final class TextUtils {

    private TextUtils() {
    }

    private static String fixed(final String text, final int width) {
        final StringBuilder sb = new StringBuilder(limit(text, width));
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String align(final String text, final int width) {
        return fixed(text, width);
    }

    public static String fitLength(final String text, final int width) {
        return fixed(text, width);
    }

    public static String fitToWidth(final String text, final int width) {
        return fixed(text, width);
    }

    public static String fixLength(final String text, final int width) {
        return fixed(text, width);
    }

    public static String limit(final String text, final int width) {
        if (text == null) {
            return "";
        }
        return text.length() > width ? text.substring(0, width) : text;
    }

    public static String truncate(final String text, final int width) {
        return limit(text, width);
    }
}
