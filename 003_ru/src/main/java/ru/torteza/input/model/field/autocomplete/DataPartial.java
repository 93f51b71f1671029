package ru.torteza.input.model.field.autocomplete;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.InputElement;

/**
 * How an autocomplete store matches a typed phrase and trims the suggestion list.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface DataPartial extends Serializable {

    boolean isMatch(String phrase, InputElement verifiable);

    List<InputElement> filter(List<? extends InputElement> list, String phrase, int maxItem);
}
