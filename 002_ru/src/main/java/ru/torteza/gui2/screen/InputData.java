/*
 * Groups a list of input elements with a map of named values.
 */
package ru.torteza.gui2.screen;

import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;

public class InputData {
    private List<InputElement> items;   
    private Map<String, Object> data;
}
