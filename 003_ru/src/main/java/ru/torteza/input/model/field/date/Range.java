/*
 * Immutable result of a DateRange: the earliest, latest and current date, any of which may be
 * null. DateField.init copies these into its own fields, and Jackson omits null dates when
 * serializing. This class checks no ordering; the range constructors that build it do.
 */
package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Range implements Serializable {

    public static final long serialVersionUID = 0L;

    //Самая ранняя исходящая дата
    private final Date from;

    //Самая поздняя исходящая дата
    private final Date to;

    //Текущая дата
    private final Date current;

    public Range(Date from, Date to, Date current) {
        this.from = from;
        this.to = to;
        this.current = current;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public Date getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        return "Range{" +
                "from=" + from +
                ", to=" + to +
                ", current=" + current +
                '}';
    }
}
