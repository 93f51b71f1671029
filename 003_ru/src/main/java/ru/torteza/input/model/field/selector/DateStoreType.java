/*
 * Maps each date step unit to the java.util.Calendar field that DateStore adds its offset and
 * steps to.
 */
package ru.torteza.input.model.field.selector;

import java.util.Calendar;

public enum DateStoreType {
    Day(Calendar.DAY_OF_MONTH),
    Month(Calendar.MONTH),
    Year(Calendar.YEAR);

    private final int period;

    DateStoreType(int period) {
        this.period = period;
    }

    public final int getPeriod() {
        return period;
    }
}
