/*
 * A DateRange made of fixed dates, wrapping a ready Range. Jackson builds it from the "range"
 * property and leaves null fields out when writing. The three-date constructor checks order before
 * it stores anything.
 */
package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AbsoluteDateRange implements DateRange {

    public static final long serialVersionUID = 0L;

    // описание диапазона
    @JsonProperty("range")
    private Range range;

    public AbsoluteDateRange() {
    }

    @JsonCreator
    public AbsoluteDateRange(@JsonProperty("range") Range range) {
        this.range = range;
    }

    /**
     * Either bound may be null, which leaves that side open. Equal bounds are allowed, and current
     * must lie within the bounds, inclusive. A null current is replaced by the present moment.
     * Example: from 1 Jan, to 31 Jan: current 31 Jan passes, current 1 Feb throws
     * IllegalArgumentException.
     */
    public AbsoluteDateRange(Date from, Date to, Date current) {
        if (from != null && to != null && from.after(to)) {
            throw new IllegalArgumentException("'From' must be less 'to'");
        }

        if (current == null) {
            current = new Date();
        }
        if ((from != null && current.before(from)) || (to != null && current.after(to))) {
            throw new IllegalArgumentException("Current value must be in range " + from + "main" + to);
        }
        range = new Range(from, to, current);
    }

    @Override
    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public String toString() {
        return "AbsoluteDateRange{" +
                "range=" + range +
                '}';
    }
}
