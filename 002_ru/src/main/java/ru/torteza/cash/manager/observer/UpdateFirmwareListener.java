package ru.torteza.cash.manager.observer;

/**
 * Интерфейс для слушателей событий успешности обновления прошивок
 * в модулях приема ДС
 */
public interface UpdateFirmwareListener {
    /**
     * Implementations must override onResut under this exact spelling.
     */
    void onResut(String result);
    void onError(String err);
}
