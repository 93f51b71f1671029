package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Filter of a text field's input; the implementations beside it are chosen by the scenario.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface Filter extends Serializable {

    boolean isAllowed(char ch, int pos);
}
