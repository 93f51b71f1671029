/*
 * Turns device result codes into text from the messages resource bundle in this package. It
 * reports non-zero codes either by logging only (addRes) or by logging and throwing
 * RpSystemResultException (addResEx). Zero means success and produces nothing.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Err {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            Err.class.getPackage().getName() + ".messages");
    private static final Logger log = Logger.getLogger("print");

    /**
     * Any lookup failure, including a missing error.N key, falls back to the undefined text plus
     * the code. If that key is missing too, the exception escapes.
     */
    public static String get(int error) {
        try {
            return bundle.getString(String.format("error.%d", error));
        } catch (Throwable ex) {
            return bundle.getString("undefined") + " errorCode: " + error;
        }
    }

    public static String get(Result error) {
        if (error != null) {
            return get(error.getError());
        } else {
            return null;
        }
    }

    public static void addRes(int result) {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + get(result));
        }
    }

    public static void addResEx(int result) throws RpSystemResultException {
        if (result != 0) {
            log.info("Результат: " + result + ", message=" + get(result));
            throw new RpSystemResultException(result, get(result));
        }
    }

    /**
     * Unlike get(Result), a null argument here throws NullPointerException.
     */
    public static void addResEx(Result error) throws RpSystemResultException {
        addResEx(error.getError());
    }

}
