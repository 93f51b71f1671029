/*
 * Callback contract that receives an action name and a map of named parameters.
 */
package ru.torteza.input.model.advanced;

import java.util.Map;

public interface ActionHandler {

    void handle(String action, Map<String, Object> params);

}
