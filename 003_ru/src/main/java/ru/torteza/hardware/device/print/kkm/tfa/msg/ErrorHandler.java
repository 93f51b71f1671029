package ru.torteza.hardware.device.print.kkm.tfa.msg;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Обработчик ошибок
 */
public final class ErrorHandler {

    public enum HandleType {
        /**
         * ошибка игнорируется
         */
        None,
        /**
         * Ошибка только фиксируется в лог файле
         */
        Log,
        Notify,
        Disable
    }

    private static final ResourceBundle bundle = ResourceBundle.getBundle(TfaMessages.class.getPackage().getName() + ".errorhandle");
    private static final Logger log = Logger.getLogger("print");

    private ErrorHandler() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Reads key error.<code>, e.g. error.17; its value must spell a HandleType name exactly, case
     * included. A code with no key, or a value matching no constant, falls back to Log.
     */
    public static HandleType getHandleType(int error) {
        try {
            return HandleType.valueOf(bundle.getString(String.format("error.%d", error)));
        } catch (IllegalArgumentException | MissingResourceException e) {
            log.info(String.format("Не найден обработчик для ошибки: %d", error));
            return HandleType.Log;
        }
    }
}
