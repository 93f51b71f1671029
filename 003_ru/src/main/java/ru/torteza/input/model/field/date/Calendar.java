/*
 * Immutable, serializable holder of a from date, a to date and a default date. It does no checking
 * of their order or nullness; it only exposes them and prints them in toString.
 */
package ru.torteza.input.model.field.date;

import java.io.Serializable;
import java.util.Date;

public class Calendar implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date from;
    private final Date to;
    private final Date defaultDate;

    public Calendar(Date from, Date to, Date defaultDate) {
        this.from = from;
        this.to = to;
        this.defaultDate = defaultDate;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    @Override
    public String toString() {
        return "Calendar{" +
                "from=" + from +
                ", to=" + to +
                ", defaultDate=" + defaultDate +
                '}';
    }
}
