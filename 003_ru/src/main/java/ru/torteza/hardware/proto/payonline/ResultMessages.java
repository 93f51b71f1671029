/*
 * Maps numeric result codes to text from a resource bundle named after this package plus
 * ".messages". The bundle is loaded once when the class initialises. Logging and throwing go
 * through the "print" logger, and a code of 0 is never logged or thrown.
 */
package ru.torteza.hardware.proto.payonline;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResultMessages {
    private static final ResourceBundle bundle =
            ResourceBundle.getBundle(ResultMessages.class.getPackage().getName() + ".messages");
    private static final org.apache.log4j.Logger logger = Logger.getLogger("print");

    /**
     * Возвращает текстовое значение ошибки для кода.
     *
     * @param error код ошибки
     * @return текст ошибки
     */
    public static String getErrorMessage(int error) {
        try {
            // The key is the code in decimal, e.g. 80 gives "error.80"; any failure, such as a
            // missing key, falls back to the "error.undefined" entry.
            return bundle.getString(String.format("error.%d", error));
        } catch (Throwable e) {
            return bundle.getString("error.undefined");
        }
    }

    public static String getErrorMessage(OperationResult2 error) {
        if (error != null) {
            return getErrorMessage(error.getError());
        } else {
            return null;
        }
    }

    public static void logResult(int result) {
        if (result != 0) {
            logger.info("Результат: " + result + ", message=" + getErrorMessage(result));
        }
    }

    public static void throwOnError(int result) throws StrihResultException {
        if (result != 0) {
            logger.info("Результат: " + result + ", message=" + getErrorMessage(result));
            // The exception carries both the code and the same text that was just logged.
            throw new StrihResultException(result, getErrorMessage(result));
        }
    }

    private static void checkResult(OperationResult2 error) throws StrihResultException {
        throwOnError(error.getError());
    }
}
