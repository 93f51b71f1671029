package ru.torteza.parser.adv;

import java.io.File;
import java.io.Serializable;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;

/**
 * Parses a scenario from a file or from its XML text.
 */
public interface ScenarioParser extends Serializable {

    void setParams(int params);

    Scenario parse(File file) throws ParseException;

    Scenario parse(String document) throws ParseException;
}
