/*
 * Turns numeric codes into text from resource bundles: error codes come from the errors bundle in
 * this package, and unit types, payout causes and calibration codes come from the messages bundle.
 * Every lookup falls back to a fixed string when its key is missing, and throwOnFailure turns a
 * failed Result into an exception.
 */
package ru.torteza.hardware.proto.essp;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Интерпретатор результатов выполнения команд и ошибок валидатора
 *
 */
public class ResultMessages {
    /**
     * @param error код ошибки валидатора
     * @return описание ошибки
     */
    public static String getRejectReason(int error) {
        // getBundle sits outside the try, so a missing bundle still throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName() + ".errors");
        // Gives at least two uppercase hex digits, so 5 becomes 0x05 and 300 becomes 0x12C; the
        // key is then, for example, validator.reject.0x05.
        String errorCode = String.format("0x%02X", error);
        try {
            return bundle.getString("validator.reject." + errorCode);
        }catch(Throwable t){
            return "Error " + errorCode;
        }
    }

    /**
     * @param error
     * @return описание ошибки
     */
    public static String getErrorMessage(int error){
        ResourceBundle bundle = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName() + ".errors");
        String errorCode = String.format("0x%02X", error);
        try {
            // Here the key is the bare code, such as 0x05.
            return bundle.getString(errorCode);
        }catch(Throwable t){
            return "Error " + errorCode;
        }
    }


    public static String getResultMessage(Result<?> result){
        return getErrorMessage(result.getError());
    }
    /**
     * Does nothing on success; otherwise it logs the text at error level and throws it as
     * eSSPException.
     */
    private static void throwOnFailure(Result<?> result, Logger log) throws eSSPException {
        if(!result.isSuccess()) {
            final String message = getErrorMessage(result.getError());
            log.error(message);
            throw new eSSPException(message);
        }
    }

    /**
     * Получить описательное имя типа
     * @param unitType тип устройства
     * @return описание типа устройства
     */
    public static String getUnitTypeName(int unitType){
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            // Keys use the decimal value, such as type.3; the payout and calibration lookups use
            // the same fallback wording.
            return bundle.getString("type." + unitType);
        }catch(Throwable t) {
            return "Unknown type: " + unitType;
        }
    }

    public static String getPayoutCauseText(int cause){
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            return bundle.getString("payout.cause." + cause);
        }catch(Throwable t) {
            return "Unknown type: " + cause;
        }
    }

    public static String getCalibrationText(int c){
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.proto.essp.messages");
        try {
            return bundle.getString("calibration." + c);
        }catch(Throwable t) {
            return "Unknown type: " + c;
        }
    }
}
