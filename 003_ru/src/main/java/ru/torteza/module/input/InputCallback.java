package ru.torteza.module.input;

import java.util.Map;

/**
 * Колбек для модуля ввода данных.
 */
public interface InputCallback {

    /**
     * Receives the collected data as a key-to-object map.
     */
    void handleData(Map<String, Object> data);

    void handleMessage(String message);
}
