/*
 * Turns driver result codes into text from a resource bundle named after this package plus
 * ".messages", loaded when the class is first initialized. It also logs or throws on nonzero
 * codes.
 */
package ru.torteza.hardware.device.print.kkm.treasurer.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.treasurer.TreasurerResult;

public class TreasurerMessages {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(TreasurerMessages.class.getPackage().getName() + ".messages");
    private static final Logger log = Logger.getLogger("print");

    public static String getMessage(int code) {
        try {
            // The key is the decimal code, so 12 becomes "12". Any lookup failure falls back to
            // the "undefined" key, which itself throws if that key is missing too.
            return bundle.getString(String.format("%d", code));
        } catch (Throwable th) {
            return bundle.getString("undefined");
        }
    }

    public static String getMessage(TreasurerResult res) {
        return getMessage(res.getError());
    }

    public static void logResult(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
        }
    }

    private static void logResultWithId(String id, int result) {
        if (result != 0) {
            log.info(id + ", результат: " + result + ", message=" + getMessage(result));
        }
    }

    public static void checkResult(int result) throws TreasurerResultException {
        // Zero returns silently. Any other code is logged, then thrown with its code and message.
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + getMessage(result));
            throw new TreasurerResultException(result, getMessage(result));
        }
    }

    public static void checkResult(TreasurerResult res) throws TreasurerResultException {
        checkResult(res.getError());
    }

}
