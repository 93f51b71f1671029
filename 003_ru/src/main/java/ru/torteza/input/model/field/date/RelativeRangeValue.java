/*
 * Immutable offset used by RelativeDateRange: an amount in a unit that is a java.util.Calendar
 * field constant. YEAR, MONTH and DAY name the common units, and negative amounts count backwards
 * from the anchor date.
 */
package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RelativeRangeValue implements Serializable {

    public static final long serialVersionUID = 0L;

    /**
     * единица измерения она же поле Calendar
     */
    public static final int YEAR = java.util.Calendar.YEAR;

    public static final int MONTH = java.util.Calendar.MONTH;

    public static final int DAY = java.util.Calendar.DAY_OF_MONTH;

    /**
     * значение
     */
    private final int value;

    /**
     * единица измерения
     */
    private final int units;

    /**
     * Jackson reads both properties. The unit is not checked here and is passed as is to
     * Calendar.add.
     */
    @JsonCreator
    public RelativeRangeValue(@JsonProperty("value") int value, @JsonProperty("units") int units) {
        this.value = value;
        this.units = units;
    }

    public int getValue() {
        return value;
    }

    public int getUnits() {
        return units;
    }

    @Override
    public String toString() {
        return "RelativeRangeValue{" +
                "value=" + value +
                ", units=" + units +
                '}';
    }
}
