package ru.torteza.dynamic.input.model.transport.message;

/**
 * Коды ошибок для сообщения.
 * SUCCESS - указывает, что все ок.
 * VALIDATION_ERROR - ошибка в валидации полей.
 * DB_ERROR - ошибка доступа к БД.
 * NETWORK_ERROR - проблемы обмена по сети.
 * PROVIDER_ERROR - ошибка у провайдера.
 * UNKNOWN_ERROR - неожиданная ошибка.
 */
public enum TransportMessageError {
    /**
     * Gson writes these by name, so renaming a constant changes the transmitted error code.
     */
    SUCCESS,
    VALIDATION_ERROR,
    DB_ERROR,
    NETWORK_ERROR,
    PROVIDER_ERROR,
    UNKNOWN_ERROR;
}
