package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.BankModuleError;

/**
 * Интерфейс для оповещения о результате операции.
 * @param <T> Класс, определяющий тип данных, возвращаемых при успешном выполнении операции.
 * @see ru.torteza.cards.v2.connector.model.OperationResult
 */
public interface BankModuleResultListener<T extends OperationResult> {
    /**
     * Вызывается при успехе операции.
     * @param result данные об операции.
     * @param cardInfo Объект, содержащий основную информацию о карте.
     */
    void onResult(T result, CardInfo cardInfo);

    /**
     * Вызывается при возникновении ошибки при выполнении операции.
     * @param error код ошибки.
     * @param errorString дополнительное описание ошибки.
     */
    void onError(BankModuleError error, String errorString);
}
