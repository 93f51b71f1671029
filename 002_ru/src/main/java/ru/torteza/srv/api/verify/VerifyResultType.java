package ru.torteza.srv.api.verify;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Тип результата проверки платежа
 */
@XmlEnum
public enum VerifyResultType {
    /**
     * Платеж может быть проведен
     */
    Ok,

    /**
     * Счет по платежным реквизитам не найден
     */
    NotFound,

    /**
     * Провайдер запрещает проведение платежа по данным реквизитам
     */
    ProviderPermit,

    /**
     * Ошибка в обработке ответа провайдера на запрос информации о счете
     */
    ProviderAnswerError,

    /**
     * Проверка счета в данное время недоступна
     */
    VerifyNotAvailable,

    /**
     * Счет разрешен для оплаты, но задолженность равна нулю
     */
    NoDebts,

    /**
     * Проверку нужно перенаправить на другую услугу
     */
    Redirect,

    /**
     *  Платеж не проверяется и всегда может быть проведен
     */
		NotVerifiedCanPay,

    /**
     *  Недостаточно параметров абонента для проведения оплаты
     */
    ProviderPersonalDataLack
}
