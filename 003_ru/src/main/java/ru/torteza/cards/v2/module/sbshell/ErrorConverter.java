package ru.torteza.cards.v2.module.sbshell;

import java.util.ResourceBundle;

import ru.torteza.cards.v2.model.CardModuleError;

/** @class ErrorConverter
 *
 * Конвертор ошибок работы модуля
 */
final class ErrorConverter {

    /** @var messagesBundle
     *
     * Набор сообщений об ошибках
     */
    private static final ResourceBundle messagesBundle = java.util.ResourceBundle.getBundle(
            ErrorConverter.class.getPackage().getName() + ".messages");

    /** @var codesBundle
     *
     * Набор кодов ошибок
     */
    private static final ResourceBundle codesBundle = java.util.ResourceBundle.getBundle(
            ErrorConverter.class.getPackage().getName() + ".codes");

    /**
     * Получение сообщение об ошибке
     *
     * @param error - код ошибки
     * @return Сообщение в виде строки
     */
    public static String getMessage(int error) {
        try {
            // Keys look like err.4134. If "undefined" is also absent, the MissingResourceException
            // from the fallback escapes this method.
            return messagesBundle.getString(String.format("err.%d", error));
        } catch (Throwable e) {
            return  messagesBundle.getString("undefined");
        }
    }

    /**
     * Получение информации об ошибке
     *
     * @param error - код ошибки
     * @return информация об ошибке в типе CardModuleError
     */
    public static CardModuleError getErrorType(int error) {
        try {
            // The value must be the name of a CardModuleError constant. An absent key or an
            // unknown name gives ERROR_MODULE.
            return CardModuleError.valueOf(codesBundle.getString(String.format("code.%d", error)));
        } catch (Throwable e) {
            return CardModuleError.ERROR_MODULE;
        }
    }
}
