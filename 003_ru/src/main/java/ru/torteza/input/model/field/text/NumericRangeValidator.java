/*
 * Accepts text that parses as a number inside at least one of a list of inclusive ranges. Null or
 * empty text, an empty list or unparsable text all give false.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.field.numeric.Range;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NumericRangeValidator implements Validator {
    private static final long serialVersionUID = 1L;
    private final List<Range> ranges;

    /**
     * Wraps a single range in a one-element list so it is checked the same way as the list form.
     */
    public NumericRangeValidator(Range range) {
        ranges = new LinkedList<Range>();
        ranges.add(range);
    }

    @JsonCreator
    public NumericRangeValidator(@JsonProperty("ranges") List<Range> ranges) {
        // The list is stored as given, so later changes made by the caller show up in validation.
        this.ranges = ranges;
    }

    @Override
    public boolean validate(String data) {

        if (data != null && data.length() != 0) {
            if (!ranges.isEmpty()) {
                try {
                  // A comma is read as the decimal point, so "3,75" parses to 3.75 before the
                  // ranges are tried in list order.
                  final float val = Float.parseFloat(data.replace(",","."));
                  for (Range r : ranges) {
                    if (val>=r.getBegin() && val<=r.getEnd())  return true;
                  }
                } catch (NumberFormatException e) {
                        return false;
                }
        }
        }

        return false;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public String toString() {
        return "NumericRangeValidator{" +
                "ranges=" + ranges +
                '}';
    }
}
