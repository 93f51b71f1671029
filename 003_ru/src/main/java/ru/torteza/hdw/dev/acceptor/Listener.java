package ru.torteza.hdw.dev.acceptor;

/**
 * Интерфейс для слушателей результата операции.
 *
 */
public interface Listener {

    /**
     * Успех.
     */
    void onSuccess();

    /**
     * Неудача.
     */
    void onFailure();

}
