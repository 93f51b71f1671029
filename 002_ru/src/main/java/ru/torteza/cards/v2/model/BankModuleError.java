package ru.torteza.cards.v2.model;

/**
 * Результат операции, при возникновении ошибки.
 * Перечисление возможных кодов ошибок:
 * <ul>
 *     <li>{@link #ERROR_OK}</li>
 *     <li>{@link #ERROR_MODULE}</li>
 *     <li>{@link #ERROR_USER_CANCEL}</li>
 *     <li>{@link #ERROR_WRONG_DATA}</li>
 * </ul>
 */
public enum BankModuleError {
    /**
     * Код того, что операция не завершилась ошибкой.
     */
    ERROR_OK,
    /**
     * Код ошибки работы модуля.
     */
    ERROR_MODULE,
    /**
     * Код отмены операции.
     */
    ERROR_USER_CANCEL,
    /**
     * Некорректные данные для операции.
     */
    ERROR_WRONG_DATA
}
