package ru.torteza.hdw.dev.crd.contactless;

import java.util.ResourceBundle;

public class CardMessages {
    /**
     * Loaded once at class initialisation from "messages" in this package. If the bundle is
     * missing, the class fails to initialise.
     */
    private static final ResourceBundle bundle
            = ResourceBundle.getBundle(CardMessages.class.getPackage().getName() + ".messages");

    /**
     * Возвращает текстовое сообщение об ошибке, соответствующей результату чтения треков.
     *
     * @param resultCode код ошибки
     * @return текстовое сообщение об ошибке
     */
    private static String getTrackErrorText(int resultCode) {
        try {
            // A missing key falls back to "error N", so callers always get some text.
            return bundle.getString(String.format("error.track.%d", resultCode));
        } catch (Exception e) {
            return String.format("error %d", resultCode);
        }
    }

    /**
     * Возвращает текстовое представление за номером статуса устройства
     *
     * @param state статус (код)
     * @return текстовое представление
     */
    public static String getStateText(int state) {
        try {
            // An unknown state comes back as the bare number.
            return bundle.getString(String.format("state.card.%d", state));
        } catch (Exception e) {
            return String.valueOf(state);
        }
    }
}
