package ru.torteza.hardware.proto.payonline;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Хранилище ошибок ФР. По коду возвращает текстовое сообщение.
 * Файл локализации лежит в пакете класса.
 */
public class ErrorMessages {
    private static final ResourceBundle bundle;
    private static final Logger log;

    static {
        // Loaded once at class initialisation; if the bundle is missing, the class fails to
        // initialise.
        bundle = ResourceBundle.getBundle(ErrorMessages.class.getPackage().getName()+".messages");
        log = Logger.getLogger("print");
    }

    /**
     * Получает строку сообщения об ошибке по ее коду.
     *
     * @param error код ошибки
     * @return текстовое представление ошибки
     */
    public static String get(int error) {
        try {
            // The key is "error." plus the decimal code, e.g. error.80. Any failure falls back to
            // error.undefined, and if that key is missing this throws.
            return bundle.getString(String.format("error.%d", error));
        } catch (Throwable ex) {
            return bundle.getString("error.undefined");
        }
    }

    public static String get(Result error) {
        if (error != null)
            return get(error.getError());
        return null;
    }

    /**
     * Zero is not logged; only nonzero codes are.
     */
    public static void addRes(int result) {
        if (result != 0) {
            log.info("Результат: "+result+", message="+get(result));
        }
    }

    /**
     * Zero passes; any other code is logged and thrown with its message.
     */
    public static void addResEx(int result) throws StrihResultException {
        if (result != 0) {
            log.info("Результат: "+result+", message="+get(result));
            throw new StrihResultException(result, ErrorMessages.get(result));
        }
    }

    /**
     * error must be non-null, unlike get(Result).
     */
    public static void addResEx(Result error) throws StrihResultException {
        addResEx(error.getError());
    }

}
