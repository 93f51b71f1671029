/*
 * Immutable holder of a row's orientation code, built by Jackson through the annotated
 * constructor; if the JSON omits orientation, Jackson passes 0 for the int, which reads as unset.
 */
package ru.torteza.input.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Layout of a row of fields: 0 unset, 1 portrait, 2 landscape.
 */
public class RowParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int orientation;

    @JsonCreator
    public RowParams(@JsonProperty("orientation") int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "RowParams{orientation=" + orientation + '}';
    }
}
