package ru.torteza.gui2.screen;

import java.util.Map;

/**
 * Интерфейс для динамически обновляемых экранов сумм
 *
 */
public interface CommonDynamicSumScreen extends CommonSumScreen {
    /**
     * Lets the sum screen show new values after init.
     */
    void updateData(Map<String, Object> data);
}
