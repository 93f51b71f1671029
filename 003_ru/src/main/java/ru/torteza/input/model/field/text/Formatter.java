package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Formatter of a text field's input; the implementations beside it are chosen by the scenario.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface Formatter extends Serializable {

    String format(String data);
}
