/*
 * Converts a name-to-value string map into InputElement objects keyed by the same names, keeping
 * the source iteration order through LinkedHashMap.
 */
package ru.torteza.app.html;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;

public final class HtmlInputElements {

    private HtmlInputElements() {
    }

    public static Map<String, InputElement> toInputElements(Map<String, String> src) {
        // Null input yields null, not an empty map.
        if (src == null) {
            return null;
        }

        Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();

        for (Map.Entry<String, String> entry : src.entrySet()) {
            res.put(entry.getKey(), new InputElement(entry.getKey(), entry.getKey(), entry.getValue()));
        }

        return res;
    }

}
