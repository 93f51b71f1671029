package ru.torteza.gui2.screen;

import java.util.Map;

/**
 * Интерфейс для динамически обновляемых экранов
 *
 */
public interface CommonDynamicScreen extends CommonScreen {
    /**
     * Lets the screen show new values after init.
     */
    void updateData(Map<String, Object> data);
}
