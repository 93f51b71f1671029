/*
 * Weights the digits before the last by 7, 6, 5, 4, 3, 2, repeating from left to right. It
 * compares 11 minus the sum modulo 11 with the final digit, mapping 10 and 11 to 0.
 */
package ru.torteza.input.model.field.text;

/**
 * Validates a number of 9 or 11 digits
 * whose last digit is a check digit
 */
public class Mod11v2Validator extends BaseNumericValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean _validate(String data) {
        if (data.length() != 11 && data.length() != 9)
            return false;
        int len = data.length();
        int sum = 0;
        int factor = 7;
        for (int i = 0; i < len - 1; i++) {
            sum += getInt(data, i) * factor;
            if (factor == 2)
                factor = 7;
            else
                factor--;
        }
        // Example: for "100000004" the sum is 1×7 = 7, so 11 − 7 = 4 matches the last digit. A sum
        // divisible by 11 gives 11, which becomes 0.
        int checkDigit = (11 - sum % 11);
        if (checkDigit == 10 || checkDigit == 11)
            checkDigit = 0;
        return checkDigit == getInt(data, len - 1);
    }

    private int getInt(String string, int pos) {
        return string.charAt(pos) - '0';
    }

}
