/*
 * Translates message keys through the messages bundle for the JVM's default locale, loaded once.
 * If the bundle fails to load or lacks a key, localize returns the key itself.
 */
package ru.torteza.app.messages;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {
    private static ResourceBundle bundle;

    static {
        try {
            bundle = ResourceBundle.getBundle("ru.torteza.app.messages.messages", Locale.getDefault());
        } catch (Throwable throwable) {
        }
    }

    public static String localize(String msg) {
        try {
			return bundle.getString(msg);
		} catch (Throwable t) {
        }
		return msg;
	}
}
