/*
 * Looks up readable texts for device result codes in a resource bundle named messages in this
 * class's package, and logs or throws on non-zero codes. Code 0 counts as success. The addRes
 * variants only log a failure, while addResEx also throws AtolResultException with the code and
 * text. The AtolResult overloads unwrap the code via getError first.
 */
package ru.torteza.hardware.device.print.kkm.atol.msg;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.kkm.atol.AtolResult;

public class AtolMessages {
    /**
     * Loaded once when the class initialises, so if the bundle is absent the class fails to load
     * and nothing here can be used.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(AtolMessages.class.getPackage().getName() + ".messages");
    private static final Logger log = Logger.getLogger("print");

    /**
     * возвращает сообщение по коду ошибки
     * @param error код ошибки
     */
    public static String getMessage(int error) {
        try {
            // Keys are plain decimal codes, so -3 looks up key "-3". Any lookup failure falls back
            // to key "undefined".
            return bundle.getString(String.format("%d", error));
        }catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    /**
     * возвращает сообщение по коду ошибки
     * @param error код ошибки
     */
    public static String getMessage(AtolResult error)  {
        return getMessage(error.getError());
    }

    public static void addRes(int result) {
        if (result != 0) log.info("Результат: "+result+", message="+ AtolMessages.getMessage(result));
    }

    public static void addRes(String id, int result) {
        if (result != 0) log.info(id+ ", результат: "+result+", message="+ AtolMessages.getMessage(result));
    }

    public static void addResEx(int result) throws AtolResultException {
        if (result != 0) {
            log.info("Результат: "+result+", message="+ AtolMessages.getMessage(result));
            throw new AtolResultException(result, AtolMessages.getMessage(result));
        }
    }

    public static void addResEx(AtolResult error) throws AtolResultException {
        addResEx(error.getError());
    }

}
