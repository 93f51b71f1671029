/*
 * Rewrites a decimal string as whole part, output separator and a fractional part of at least two
 * digits, using "0" and "00" when a part is absent or the text is null or empty.
 */
package ru.torteza.input.model.field.text;

public class NumericFormatter implements Formatter {
    private static final long serialVersionUID = 1L;
    final String inputSeparator;
    final String outputSeparator;

    public NumericFormatter(String inputSeparator, String outputSeparator) {
        this.inputSeparator = inputSeparator;
        this.outputSeparator = outputSeparator;
    }

    public String getInputSeparator() {
        return inputSeparator;
    }

    public String getOutputSeparator() {
        return outputSeparator;
    }

    @Override
    public String format(String data) {
        String decimal = "0";
        String unit = "00";
        if (data != null && !data.isEmpty()) {
            // String.split treats inputSeparator as a regular expression. With "," as input and
            // "." as output separator, "12,5" becomes "12.50" and "" becomes "0.00".
            String[] parts = data.split(inputSeparator);
            if (parts.length > 0) {
                decimal = parts[0];
            }
            if ((parts.length > 1) && ! parts[1].isEmpty()) {
                // A single fractional digit is padded with a zero, but longer fractions are kept
                // whole, so "1,234" gives "1.234".
                if (parts[1].length() == 1) {
                    unit = parts[1] + "0";
                } else {
                    unit = parts[1];
                }
            }
        }
        return decimal + outputSeparator + unit;
    }
}
