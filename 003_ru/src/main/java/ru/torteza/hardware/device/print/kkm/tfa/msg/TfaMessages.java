/*
 * Maps device result codes to texts from the messages bundle in this package and turns them into
 * log lines or exceptions; 0 means success and is neither logged nor thrown.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class TfaMessages {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(TfaMessages.class.getPackage().getName() + ".messages");
    private static final Logger log = Logger.getLogger("print");

    private TfaMessages() {
        throw new IllegalAccessError("Utility class");
    }

    public static String getMessage(int error) {
        try {
            return bundle.getString("error." + String.format("%d", error));
        } catch (Throwable e) {
            // Any failure of the lookup, including a missing error.<code> key, falls back to the
            // text under the key undefined.
            return bundle.getString("undefined");
        }
    }

    public static void logResult(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
        }
    }

    public static void checkResult(int result) throws TfaResultException {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
            // The exception carries both the code and its looked-up text, so callers can act on
            // either.
            throw new TfaResultException(result, getMessage(result));
        }
    }
}
