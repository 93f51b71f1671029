/*
 * Maps module type codes to display names from the ru.torteza.module.messages bundle, and returns
 * the key itself, e.g. "type.3", when the lookup fails.
 */
package ru.torteza.module;

import java.util.ResourceBundle;

public final class ModuleMessages {

    private static ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.module.messages");

    private static String lookupMessage(String key) {
        try {
            return bundle.getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static String getTypeName(int type) {
        return lookupMessage("type." + type);
    }

}
