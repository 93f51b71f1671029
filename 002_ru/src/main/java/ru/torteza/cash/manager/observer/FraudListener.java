package ru.torteza.cash.manager.observer;

/**
 * Интерфейс для слушателей, ожидающих событий попытки воспользоваться
 * уязвимостью устройств приема ДС с помощью нитей или приводов
 */
public interface FraudListener {
    /**
     * count is a boxed Integer, so implementations may receive null.
     */
    void fraudDetected(Integer count);
}
