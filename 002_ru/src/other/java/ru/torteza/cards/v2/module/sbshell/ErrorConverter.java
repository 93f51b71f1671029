/*
 * Maps sb_pilot error codes to display texts and CardModuleError kinds through this package's
 * messages and codes resource bundles.
 */
package ru.torteza.cards.v2.module.sbshell;

import java.util.ResourceBundle;

import ru.torteza.cards.v2.model.CardModuleError;

final class ErrorConverter {
    
    private static final ResourceBundle 
                messages = ResourceBundle.getBundle(
                        ErrorConverter.class.getPackage().getName() + ".messages"),
                codes = ResourceBundle.getBundle(
                        ErrorConverter.class.getPackage().getName() + ".codes");
    
    
    public static String getMessage(int error) {
        try {
            // Looks up err.<code>, for example err.4134; a missing key falls back to the undefined
            // entry.
            return messages.getString(String.format("err.%d", error));
        } catch(Throwable ex) {
            return messages.getString("undefined");
        }
    }
    
    
    public static CardModuleError getErrorType(int error) {
        try {
            // The codes value must name a CardModuleError constant exactly; a missing key or an
            // unknown name gives ERROR_MODULE.
            return CardModuleError.valueOf(codes.getString(String.format("code.%d", error)));
        } catch (Throwable ex) {
            return CardModuleError.ERROR_MODULE;
        }
    }
}
