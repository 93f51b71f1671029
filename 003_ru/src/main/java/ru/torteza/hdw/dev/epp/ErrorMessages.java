/*
 * Looks up pin-block error texts in the package's messages bundle, which is loaded once at class
 * initialization.
 */
package ru.torteza.hdw.dev.epp;

import java.util.ResourceBundle;

public class ErrorMessages {

    private static final ResourceBundle messages
            = ResourceBundle.getBundle(
            ErrorMessages.class.getPackage().getName().concat(".messages"));

    @SuppressWarnings("unused")
    private static String errorMessage(int error) {
        try {
            // Error 5 looks up key error.pinblock.5; a missing key or any other lookup failure
            // falls back to "error 5".
            return messages.getString(
                    String.format("error.pinblock.%d", error));
        } catch (Exception ex) {
        }
        return String.format("error %d", error);
    }
}
