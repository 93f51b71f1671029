/*
 * Groups digit-only strings with a delimiter using Swing's MaskFormatter. Up to 4 digits are
 * returned as they are, 5 or 6 digits get a 3+3 mask, and longer strings get groups of 4. Null,
 * empty or non-digit input comes back unchanged. The delimiter is read once from a system property
 * and kept in a static field shared by all instances.
 */
package ru.torteza.input.model.field.text;

import java.text.ParseException;

import javax.swing.text.MaskFormatter;

/**
 * Форматирует числовые строки группами по четыре символа (до шести символов - группами по три),
 * разделитель задается системным свойством formatter.auto.delimiter.
 */
public class AutoFormatter implements Formatter {
    private static final long serialVersionUID = 1L;
    private static String del;

    @Override
    public String format(String data) {
        if (data == null || data.isEmpty())
            return data;
        if (data.matches("\\d+")) {
            if (data.length() <= 4)
                return data;
            else if (data.length() <= 6)
                return (format(data, ("***" + getDelimiter() + "***")));
            else
                return format(data, getMask(data));
        } else
            return data;
    }

    /**
     * A ParseException from MaskFormatter makes the raw input come back unformatted rather than
     * failing.
     */
    private String format(String data, String mask) {
        try {
            MaskFormatter formatter = new MaskFormatter(mask);
            // The value holds only the digits, so the mask's delimiter characters are inserted as
            // literals around them.
            formatter.setValueContainsLiteralCharacters(false);
            return formatter.valueToString(data);
        } catch (ParseException e) {
            return data;
        }
    }

    private String getMask(String data) {
        // Ceiling division of the length by 4. For example, 10 digits give 10/4 = 2 plus 1 for the
        // remainder, so 3 groups and the mask "****" + d + "****" + d + "****".
        int count = (data.length() / 4) + (data.length() % 4 == 0 ? 0 : 1);
        String res = "";
        for (int i = 0; i < count; i++) {
            res += (res.isEmpty() ? "****" : (getDelimiter() + "****"));
        }
        return res;
    }

    /**
     * Only a single space, '-' or '/' is accepted from the property, and anything else falls back
     * to a space. After the first call the cached value is kept, so later changes to the property
     * are not seen.
     */
    private synchronized String getDelimiter() {
        final String DEFAULT_DELIMITER = " ";
        if (del == null) {
            String value = System.getProperty("formatter.auto.delimiter");
            del = (value != null && value.length() == 1 && value.matches(" |-|/")) ? value : DEFAULT_DELIMITER;
        }
        return del;
    }
}
