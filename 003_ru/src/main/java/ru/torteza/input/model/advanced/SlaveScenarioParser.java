package ru.torteza.input.model.advanced;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * Parses, on first need, the screens of a scenario's slave file.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface SlaveScenarioParser extends Serializable {

    Map<String, AdvancedScreenDescription> parse() throws SlaveScenarioException;
}
