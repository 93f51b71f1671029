package ru.torteza.hardware.crd.sankyo3k5;

import java.util.ResourceBundle;

import org.slf4j.Logger;

public class ResultMessages {
    /**
     * The bundle "<package>.messages" is loaded once at class initialisation, so a missing bundle
     * makes the class unusable rather than falling back.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(ResultMessages.class.getPackage().getName() +
            ".messages");

    /**
     * Получить текстовое описание ошибки по коду
     */
    public static String errorText(int error) {
        try {
            // Keys use lower-case two-digit hex, so error 10 looks up "error.0x0a"; when the key
            // is missing the text becomes "error 0x0a".
            return messages.getString(String.format("error.0x%02x", error));
        } catch (Exception ignored) {
            return "error " + String.format("0x%02x", error);
        }
    }

    private static String stateText(int state) {
        try {
            return messages.getString(String.format("state.0x%02x", state));
        } catch (Exception ignored) {
            return "state " + String.format("0x%02x", state);
        }
    }

    /**
     * Логировать результат или описание ошибки
     *
     * @param log    Логгер
     * @param title  Надпись
     * @param result Результат
     */
    public static void logResult(Logger log, String title, Response<String> result) {
        if (result.isOk()) {
            log.info(title + result.getData());
        } else {
            log.error(title + errorText(result.getStatus()));
        }
    }

    /**
     * Логировать состояние карты или описание ошибки
     *
     * @param log    Логгер
     * @param result Результат
     */
    public static void logCardResult(Logger log, Response result) {
        // On success the status is read as a card state, otherwise as an error code; both branches
        // log at info level.
        if (result.isOk()) {
            log.info(result + ", Card state: " + stateText(result.getStatus()));
        } else {
            log.info(result + ", message=" + errorText(result.getStatus()));
        }
    }
}
