package ru.torteza.hardware.device.print.kkm.atol.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.atol.AtolResult;

/**
 * Утилита обработки сообщений от ККМ
 */
public class MessageUtil {

    private final static ResourceBundle bundle;
    private final static Logger logger;

    static {
        // The bundle named after this package plus ".messages" is loaded once. If it is missing,
        // class initialisation fails and the class cannot be used.
        bundle = ResourceBundle.getBundle(MessageUtil.class.getPackage().getName() + ".messages");

        // This uses the same "print" logger name as MicroKkmDriver, which turns off its
        // additivity.
        logger = Logger.getLogger("print");
    }

    /**
     * Вернуть текстовую расшифровку кода
     *
     * @param error код
     * @return текстовая расшифровка
     */
    public static String getMessage(int error) {
        try {
            // The key is the decimal code, so -3 looks up "-3". Any failure falls back to the
            // "undefined" key, which must exist in the bundle.
            return bundle.getString(String.format("%d", error));
        } catch (Throwable e) {
            return bundle.getString("undefined");
        }
    }

    /**
     * Вернуть текстовую расшифровку результата
     *
     * @param error исходный результат
     * @return текстовая расшифровка
     */
    public static String getMessage(AtolResult error) {
        return getMessage(error.getErrorCode());
    }

    /**
     * Вывести результат выполнения комманды, если он не нулевой
     *
     * @param result результат
     */
    public static void logResult(int result) {
        if (result != 0) {
            logger.info("Результат: " + result + ", message=" + getMessage(result));
        }
    }

    /**
     * Вывести результат выполнения комманды, если он не нулевой
     *
     * @param id     название операции
     * @param result результат
     */
    private static void logResultWithId(String id, int result) {
        if (result != 0) {
            logger.info(id + ", результат: " + result + ", message=" + getMessage(result));
        }
    }

    /**
     * Выбросить исключение AtolResultException, если result не равен 0
     *
     * @param result результат
     * @throws AtolResultException результат
     */
    public static void checkResult(int result) throws AtolResultException {
        // Zero means success. Any other code is logged and then thrown together with its text.
        if (result != 0) {
            logger.info("Результат: " + result + ", message=" + getMessage(result));
            throw new AtolResultException(result, getMessage(result));
        }
    }

    /**
     * Выбросить исключение AtolResultException, если код ошибки не равен 0
     *
     * @param error результат
     * @throws AtolResultException результат
     */
    public static void checkResult(AtolResult error) throws AtolResultException {
        checkResult(error.getErrorCode());
    }

}
