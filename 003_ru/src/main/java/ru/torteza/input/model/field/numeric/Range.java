/*
 * Immutable float range that Jackson builds from begin and end through the annotated constructor;
 * a range 1 to 5 holds both 1 and 5.
 */
package ru.torteza.input.model.field.numeric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A numeric range with both bounds inclusive.
 */
public class Range implements Serializable {
    private static final long serialVersionUID = 1L;

    private final float begin;
    private final float end;

    /**
     * No order is enforced, so begin may be given greater than end.
     */
    @JsonCreator
    public Range(@JsonProperty("begin") float begin, @JsonProperty("end") float end) {
        this.begin = begin;
        this.end = end;
    }

    public float getBegin() {
        return begin;
    }

    public float getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "Range{begin=" + begin + ", end=" + end + '}';
    }
}
