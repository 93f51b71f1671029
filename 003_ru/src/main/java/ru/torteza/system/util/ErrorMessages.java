/*
 * Turns an error value into a user message in the given locale. A null value gives the generic
 * error text, and any Exception gives the connection error text. A StatusCM looks up a key ending
 * in its status error, falls back to the generic status text, and logs the status. A String is
 * returned unchanged, and any other type gives null.
 */
package ru.torteza.system.util;

import coffee.machine.model.StatusCM;

import i18n.LocalizedMessages;

import java.util.Locale;
import java.util.logging.Logger;

public final class ErrorMessages {
    private static Logger log = Logger.getLogger("pay");

    public static String toMessage(Locale locale, Object object) {
        String message = null;
        if (object == null) {
            message = LocalizedMessages.get("Module.input.coffee.message.error", locale);
        } else if (object instanceof Exception) {
            message = LocalizedMessages.get("Module.input.coffee.message.error.connection", locale);
        } else if (object instanceof StatusCM) {
            StatusCM scm = (StatusCM)object;
            // status specific message, falling back to the generic status message
            message = LocalizedMessages.get("Module.input.coffee.message.error.status." + scm.getStatusError(), locale, LocalizedMessages.get("Module.input.coffee.message.error.status", locale));
            log.info(scm.toString());
        } else if (object instanceof String) {
            message = (String)object;
        }
        return message;
    }

    public static String toEnglishMessage(Object object) {
        return ErrorMessages.toMessage(Locale.ENGLISH, object);
    }
}
