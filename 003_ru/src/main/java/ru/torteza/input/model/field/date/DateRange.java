package ru.torteza.input.model.field.date;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * The dates a date field offers: from, to and the current one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface DateRange extends Serializable {

    Range getRange();
}
