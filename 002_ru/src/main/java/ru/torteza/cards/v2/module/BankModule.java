package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.OperationDepositResult;

/**
 * Модуль банковских операций.
 */
public interface BankModule {

    /**
     * Отмена текущей операции.
     * <p>
     * Нельзя отменить операцию, находящуюся в процессе обработки.
     * @throws IllegalStateException если операцию нельзя отменить
     *                               или она не запущена.
     */
    void cancelOperation() throws IllegalStateException;

    /**
     * Операция пополнения.
     * @param accounts - параметры операции.
     * @param listener - интерфейс для оповещения о результате операции.
     */
    void deposit(Map<String, String> accounts,
                 BankModuleResultListener<OperationDepositResult> listener);
}
