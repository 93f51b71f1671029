/*
 * Caches one ResourceBundle for the most recently requested locale and reads attribute labels from
 * it, falling back to the default locale when none is given.
 */
package ru.torteza.module.input.advanced.attribute;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class MessageLookup {

    private static Locale currentLocale;
    private static ResourceBundle bundle;

    private static final String BUNDLE_BASE = "ru.torteza.module.input.advanced.attribute";

    private static void applyLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
            bundle = ResourceBundle.getBundle(BUNDLE_BASE + ".messages", locale);
        }
    }

    public static String getMessage(String id, String def, Locale locale) {
        try {
            // Reloads only when no bundle exists yet or a different non-null locale is asked for;
            // a null locale reuses whichever bundle is loaded.
            if (bundle == null || (locale != null && !locale.equals(currentLocale))) {
                applyLocale(locale);
            }
            String message;
            // A missing key or bundle ends in the catch below and yields null; an empty entry
            // yields def.
            if ((message = bundle.getString(id)).isEmpty()) {
                message = def;
            }
            return message;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
