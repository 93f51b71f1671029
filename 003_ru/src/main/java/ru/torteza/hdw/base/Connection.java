package ru.torteza.hdw.base;

/**
 * Базовый интерфейс соединения с устройством
 */
public interface Connection {

    /**
     * Установить соединение
     */
    void open() throws DeviceNotOpenException;

    /**
     * Проверить состояние соединения на текущий момент
     */
    boolean isOpen();

    /**
     * Инициализировать внутренние параметры работы соединения после установки
     */
    void initialize();

    /**
     * Закрыть соединение
     */
    void close();
}
