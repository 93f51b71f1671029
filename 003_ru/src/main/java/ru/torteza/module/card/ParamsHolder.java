/*
 * Base holder whose getParams returns a new empty HashMap on every call.
 */
package ru.torteza.module.card;

import java.util.HashMap;
import java.util.Map;

public class ParamsHolder {
    public Map<String, Object> getParams() {
        return new HashMap<String,Object>();
    }
}
