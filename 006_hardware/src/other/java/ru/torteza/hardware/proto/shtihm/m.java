/*
 * Maps integer result codes to text from this package's messages resource bundle, and logs nonzero
 * codes, either only logging them or also throwing them as StrihResultException.
 */
package ru.torteza.hardware.proto.shtihm;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class m {
    private final static ResourceBundle bundle = ResourceBundle.getBundle(m.class.getPackage().getName() + ".messages");
    private final static Logger log = Logger.getLogger("print");

    /**
     * The key is the code in decimal, so 12 looks up "12"; any failure falls back to the
     * "undefined" key.
     */
    public static String get(int error) {
        try {
            return bundle.getString(String.format("%d", error));
        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    public static String get(Result error) {
        if (error != null) return get(error.getError());
        return null;
    }

    public static void addRes(int result) {
        if (result == 0) return;
        log.info("Результат: " + result + ", message=" + get(result));
    }

    /**
     * Zero returns quietly; any other code is logged and then thrown with its text.
     */
    public static void addResEx(int result) throws StrihResultException {
        if (result == 0) return;
        log.info("Результат: " + result + ", message=" + get(result));
        throw new StrihResultException(result, get(result));
    }

    public static void addResEx(Result error) throws StrihResultException {
        addResEx(error.getError());
    }
}
