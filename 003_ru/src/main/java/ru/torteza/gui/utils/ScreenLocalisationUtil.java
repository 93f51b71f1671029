package ru.torteza.gui.utils;

import ru.torteza.gui.bundle.LocalizedMessages;

public class ScreenLocalisationUtil {
    
    /**
     * Возвращаем название из многоязычного интерйфейса или английское, если отсутсвует перевод
     * @param defTitle - стандартное название кнопки
     * @param title - название блока вида "profile.title" (будет искать перевод по этому ключу)
     * @return название из многоязычного интерйфейса или английское, если отсутсвует перевод
     */
    public static String chooseText(String defTitle, String title) {
        // If there is no translation for the key, defTitle is used. The result is null only when
        // both are null.
        String resTitle = LocalizedMessages.getString(title);
        if (resTitle == null) {
            resTitle = defTitle;
        }
        return resTitle;
    }
}
