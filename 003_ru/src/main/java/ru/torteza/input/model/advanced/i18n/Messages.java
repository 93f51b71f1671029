/*
 * Holds one process-wide resource bundle, named after this package plus ".messages", and serves
 * strings from it.
 */
package ru.torteza.input.model.advanced.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static Locale currentLocale = null;
    private static ResourceBundle bundle;

    /**
     * Synchronized so that concurrent calls do not interleave the locale check and the reload. A
     * null locale means the JVM default, and asking again for the current locale does not reload
     * the bundle.
     */
    public synchronized static void setLocale(Locale locale) {
        try {
            if (locale == null) {
                locale = Locale.getDefault();
            }
            if (!locale.equals(currentLocale)) {
                currentLocale = locale;
                bundle = ResourceBundle.getBundle((Messages.class.getPackage()).getName() + ".messages", locale);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs a prior setLocale, because bundle stays null until one is loaded. A missing key yields
     * a placeholder text containing the id instead of an exception.
     */
    public static String getMessage(String id) {
        try {
            return bundle.getString(id);
        } catch (MissingResourceException e) {
            return "message, id=" + id;
        }
    }

    private static String getMessageOrDefault(String id, String def) {
        try {
            return bundle.getString(id);
        } catch (MissingResourceException e) {
            return def;
        }
    }
}
