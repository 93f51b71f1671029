/*
 * Looks up text for numeric result codes in this package's messages bundle and logs nonzero
 * results. addResEx also turns a nonzero result into a TfaResultException.
 */
package ru.torteza.hardware.device.print.kkm.tfa.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Messages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".messages");
    private static final Logger log = Logger.getLogger("print");

    private Messages() {
        throw new IllegalAccessError("Utility class");
    }

    public static String getMessage(int error) {
        try {
            // Any failure of the "error.<code>" lookup falls back to the "undefined" key. If that
            // key is missing too, the exception from the second lookup propagates.
            return bundle.getString("error." + String.format("%d", error));
        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    public static void addRes(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
        }
    }

    public static void addResEx(int result) throws TfaResultException {
        // Zero means success and passes silently. Any other code is logged and thrown with its
        // message.
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
            throw new TfaResultException(result, getMessage(result));
        }
    }
}
