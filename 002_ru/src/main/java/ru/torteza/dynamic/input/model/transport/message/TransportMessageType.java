package ru.torteza.dynamic.input.model.transport.message;

/**
 * Все возможные типы сообщений.
 */
public enum TransportMessageType {
    /**
     * Запрос нового экрана.
     */
    NEXT_SCREEN_REQUEST,
    /**
     * Запрос предыдущего экрана.
     */
    PREV_SCREEN_REQUEST,
    /**
     * Ответ на запрос по экрану.
     */
    SCREEN_RESPONSE,
    /**
     * Инициализация сессии.
     */
    START_SESSION_REQUEST,
    /**
     * Ответ на инициализацию сессии.
     */
    START_SESSION_RESPONSE,
    /**
     * Запрос завершения сессии.
     */
    FINISH_SESSION_REQUEST,
    /**
     * Ответ на завершение сессии.
     */
    FINISH_SESSION_RESPONSE;
}
