package ru.torteza.cards.v2.model;

/**
 * Результат операции, при возникновении ошибки.
 * Перечисление возможных кодов ошибок:
 * <ul>
 *     <li>{@link #ERROR_OK}</li>
 *     <li>{@link #ERROR_MODULE}</li>
 *     <li>{@link #ERROR_NOT_SUPPORTED}</li>
 *     <li>{@link #ERROR_CARD_READER}</li>
 *     <li>{@link #ERROR_CARD_WRONG}</li>
 *     <li>{@link #ERROR_NO_CARD_TIMEOUT}</li>
 *     <li>{@link #ERROR_PINPAD_ERROR}</li>
 *     <li>{@link #ERROR_PINPAD_TIMEOUT}</li>
 *     <li>{@link #ERROR_USER_CANCEL}</li>
 *     <li>{@link #ERROR_PAN_FILTER_CAPTURED}</li>
 *     <li>{@link #ERROR_INSUFFICIENT_FUNDS}</li>
 *     <li>{@link #ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED}</li>
 *     <li>{@link #ERROR_WRONG_PIN}</li>
 *     <li>{@link #ERROR_REJECTED_BY_CARD}</li>
 * </ul>
 */
public enum CardModuleError {
    /**
     * Код того, что операция не завершилась ошибкой.
     */
    ERROR_OK,
    /**
     * Код ошибки работы модуля.
     */
    ERROR_MODULE,
    /**
     * Операция недоступна для данной карты.
     */
    ERROR_NOT_SUPPORTED,
    /**
     * Код ошибки устройства работы с картой.
     */
    ERROR_CARD_READER,
    /**
     * Некорректные данные карты.
     */
    ERROR_CARD_WRONG,
    /**
     * Истекло время ожидания карты.
     */
    ERROR_NO_CARD_TIMEOUT,
    /**
     * Ошибка пин-пада.
     */
    ERROR_PINPAD_ERROR,
    /**
     * Истекло время ожидания ответа от пин-пада.
     */
    ERROR_PINPAD_TIMEOUT,
    /**
     * Код отмены операции пользователем.
     */
    ERROR_USER_CANCEL,
    /**
     * Карта отобрана PAN-фильтром для изъятия.
     */
    ERROR_PAN_FILTER_CAPTURED,
    /**
     * Недостаточно средств для операции.
     */
    ERROR_INSUFFICIENT_FUNDS,
    /**
     * Превышен лимит попыток ввода пин-кода.
     */
    ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED,
    /**
     * Неверный пин-код карты.
     */
    ERROR_WRONG_PIN,
    /**
     * Операция отклонена картой.
     */
    ERROR_REJECTED_BY_CARD
}
