/*
 * Looks up a message for a numeric error code in the ru.torteza.keyclient.messages bundle, falling
 * back to "Ошибка " plus the code when the key lookup fails.
 */
package ru.torteza.keyclient;

import java.util.ResourceBundle;

final public class ErrorMessages {
    public static String getMessage(int errorCode) {
        ResourceBundle resource = ResourceBundle.getBundle("ru.torteza.keyclient.messages");
        try {
            return resource.getString(String.valueOf(errorCode));
        } catch (Exception e) {
            return "Ошибка " + errorCode;
        }

    }
}
