/*
 * Decides how a numeric device error should be handled by looking up its HandleType name in this
 * package's errorhandle resource bundle.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ErrorHandler {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".errorhandle");
    private static final Logger log = Logger.getLogger("print");

    private ErrorHandler() {
        throw new IllegalAccessError("Utility class");
    }

    public enum HandleType {
        None, Log, Notify, Disable
    }

    public static HandleType getHandleType(int error) {
        try {
            // The key is "error.<code>". A missing key, or a value that isn't exactly a HandleType
            // constant name, is logged and falls back to Log.
            return HandleType.valueOf(bundle.getString(String.format("error.%d", error)));
        } catch (IllegalArgumentException | MissingResourceException ex) {
            log.info(String.format("Не найден обработчик для ошибки: %d", error));
            return HandleType.Log;
        }
    }
}
