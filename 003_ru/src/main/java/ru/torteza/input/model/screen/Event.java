package ru.torteza.input.model.screen;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A device event a screen can react to (an event rule maps it to an action). Two events are equal
 * when their codes are; 0 is a card inserted in the reader.
 */
public final class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int code;

    @JsonCreator
    public Event(@JsonProperty("code") int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && ((Event) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Event{code=" + code + '}';
    }
}
