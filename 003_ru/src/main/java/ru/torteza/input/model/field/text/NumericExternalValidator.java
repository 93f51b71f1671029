/*
 * Checks that text parses as a number inside one range kept in a static field, so setRange affects
 * every instance at once and validate returns false until a range has been set.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.field.numeric.Range;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class NumericExternalValidator implements Validator {
    private static final long serialVersionUID = 1L;
    private static Range range;

    public static void setRange(Range range) {
        NumericExternalValidator.range = range;
    }

    public static Range getRange() {
        return range;
    }

    public NumericExternalValidator() {
    }

    @Override
    public boolean validate(String data) {
        if (data != null && !data.isEmpty() && range != null) {
            try {
                // Commas become dots before parsing, so "2,5" is read as 2.5; text that still
                // fails to parse gives false.
                final float val = Float.parseFloat(data.replace(",", "."));
                // Both bounds are inclusive: with a range of 1 to 10, both "1" and "10" pass.
                return val >= range.getBegin() && val <= range.getEnd();
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "NumericPurchaseValidator{" +
               "range=" + range +
               '}';
    }
}
