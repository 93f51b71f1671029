/*
 * Extends ParamsHolder with getExtraParams, which returns a fresh empty map on each call.
 */
package ru.torteza.module.card;

import java.util.HashMap;
import java.util.Map;

public class ExtraParamsHolder extends ParamsHolder {
    public Map<String, Object> getExtraParams() {
        return new HashMap<String,Object>();
    }
}
