/*
 * A DateRange whose bounds are offsets from today's local midnight rather than fixed dates. Each
 * getRange call reads the clock, so the same object yields different dates on different days. Each
 * offset is a RelativeRangeValue: an amount in a Calendar field unit.
 */
package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.GregorianCalendar;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RelativeDateRange implements DateRange {

    public static final long serialVersionUID = 0L;

    // левая граница диапазона
    @JsonProperty("from")
    private RelativeRangeValue from;

    // правая граница диапазона
    @JsonProperty("to")
    private RelativeRangeValue to;

    // текущее значение
    @JsonProperty("current")
    private RelativeRangeValue current;

    public RelativeDateRange() {
    }

    /**
     * Builds day offsets. It requires from strictly less than to and current between them,
     * inclusive. Example: (0, 90, 0) is accepted, while (5, 5, 5) and (0, 90, 91) throw
     * IllegalArgumentException.
     */
    public RelativeDateRange(int from, int to, int current) {
        if (from >= to) {
            throw new IllegalArgumentException("'From' must be less 'to'");
        }
        if (current >= from && current <= to) {
            this.from = new RelativeRangeValue(from, RelativeRangeValue.DAY);
            this.to = new RelativeRangeValue(to, RelativeRangeValue.DAY);
            this.current = new RelativeRangeValue(current, RelativeRangeValue.DAY);
        } else {
            throw new IllegalArgumentException("Current value must be in range " + from + "main" + to);
        }
    }

    @JsonCreator
    public RelativeDateRange(@JsonProperty("from") RelativeRangeValue from,
                             @JsonProperty("to") RelativeRangeValue to,
                             @JsonProperty("current") RelativeRangeValue current) {
        this.from = from;
        this.to = to;
        // The JSON path validates nothing; a missing current means today.
        this.current = current == null ? new RelativeRangeValue(0, RelativeRangeValue.DAY) : current;
    }

    @Override
    public Range getRange() {
        GregorianCalendar cal = new GregorianCalendar();
        // Clearing the time fields puts every result at midnight local time.
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);

        // One calendar produces all three dates, so each later step first undoes the previous
        // offset. Example: current +2 days, from -3 days, to +10 days: add 2 (today+2), subtract 2
        // and add -3 (today-3), add 3 and add 10 (today+10).
        cal.add(current.getUnits(), current.getValue());
        Date dCurrent = cal.getTime();
        Date dFrom = null;
        Date dTo = null;
        if (from != null) {
            cal.add(current.getUnits(), -current.getValue());
            cal.add(from.getUnits(), from.getValue());
            dFrom = cal.getTime();
        }

        if (to != null) {
            if (from != null) {
                cal.add(from.getUnits(), -from.getValue());
            } else {
                // With no from offset applied, only the current offset has to be undone.
                cal.add(current.getUnits(), -current.getValue());
            }
            cal.add(to.getUnits(), to.getValue());
            dTo = cal.getTime();
        }

        return new Range(dFrom, dTo, dCurrent);
    }

    @Override
    public String toString() {
        return "RelativeDateRange{" +
                "from=" + from +
                ", to=" + to +
                ", current=" + current +
                '}';
    }
}
