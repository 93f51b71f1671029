package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;

/**
 * T bounds the operation result type. Errors and results both carry the card info of the
 * operation.
 */
public interface CardModuleResultListener<T extends OperationResult> {

    /**
     * Ошибка операции
     *
     * @param err код ошибки
     * @param msg текст ошибки
     * @param ci информация о карте
     */
    void onError(CardModuleError err, String msg, CardInfo ci);

    /**
     * Результат операции
     *
     * @param result результат операции
     */
    void onResult(T result, CardInfo ci);

    void onCardData(CardData cd);
}
