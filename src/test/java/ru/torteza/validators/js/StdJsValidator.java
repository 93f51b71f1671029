package ru.torteza.validators.js;

import ru.torteza.input.model.field.text.JsValidator;

/**
 * Test stand-in for the script engine that JsValidator loads by this name: the script is read as a
 * pattern the value must match.
 */
public class StdJsValidator implements JsValidator.JsEngine {

    @Override
    public boolean check(String script, String data) {
        return data.matches(script);
    }
}
