/*
 * Removes every parameter entry whose whole key matches the regex that RuleLoader read from a
 * clear element.
 */
package ru.torteza.module.rule;

import java.util.Iterator;
import java.util.Map;

public final class ClearRule implements Rule {

    private String regex;

    private String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public String toString() {
        return "Clear{" + regex + '}';
    }

    @Override
    public void apply(Map<String, Object> params) {
        // Removal goes through the key-set iterator, so the map can shrink inside the loop without
        // a ConcurrentModificationException.
        for (Iterator<String> it = params.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            // String.matches needs the whole key to match: the regex amount\d removes amount1 but
            // not amount12.
            if (key.matches(regex)) {
                it.remove();
            }
        }
    }
}
