package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;

/**
 * Интерфейс для взаимодействия с банковской картой.
 */
public interface CardModule {

    /**
     * Закрытие сессии после применения метода
     * {@link #waitCard(ru.torteza.cards.v2.module.CardModuleCardWaitListener)}.
     *
     * @param directCall Если true, то сессия будет закрыта немедленно,
     *                   иначе об окончании сессии узнают по изъятии карты.
     * @throws java.lang.IllegalStateException Генерируется при неактивной сессии.
     */
    void closeSession(boolean directCall) throws IllegalStateException;

     /**
     * Чтение данных с карты.
     * После применения данного метода требуется применить
     * {@link #closeSession(boolean directCall) closeSession} c параметром
     * {@code directCall=false}.
     * @param listener обратный вызов для приёма данных карты.
     */
    void getCardData(CardModuleCardDataListener listener);

    /**
     * Получение банковского модуля.
     *
     * @return класс, реализующий функции {@link BankModule}.
     */
    BankModule getBankModule();

    /**
     * Отмена текущей операции.
     * <p>
     * Нельзя отменить операцию, находящуюся в процессе обработки.
     *
     * @throws IllegalStateException если операцию нельзя отменить.
     */
    void cancelOperation() throws IllegalStateException;


    /**
     * Начало работы с картой.
     * <p>
     * После применения данного метода требуется применить
     * {@link #closeSession(boolean directCall) closeSession} c параметром directCall=false.
     *
     * @param listener обратный вызов для приёма данных о карте.
     */
    void waitCard(CardModuleCardWaitListener listener);

    /**
     * Покупка.
     * В случае успеха генерируется {@link OperationPurchaseResult}, а иначе код ошибки.
     *
     * @param fo       набор параметров, относящихся к операции.
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void purchase(FinanceOperation fo, CardModuleResultListener<OperationPurchaseResult> listener);

    /**
     * Операция пополнения.
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void deposit(CardModuleResultListener<OperationDepositResult> listener);

    /**
     * Запрос баланса.
     * В случае успеха генерируется {@link OperationBalanceResult}, а иначе код ошибки
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void balance(CardModuleResultListener<OperationBalanceResult> listener);

    /**
     * Проверка карты.
     * В случае успеха генерируется {@link OperationResult}, а иначе код ошибки
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void verify(CardModuleResultListener<OperationResult> listener);

    /**
     * Перевод между счетами.
     * В случае успеха генерируется {@link OperationTransferResult}, а иначе код ошибки
     * @param data данные операции перевода.
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void transfer(OperationData data, CardModuleResultListener<OperationTransferResult> listener);

    /**
     * Получение выписки по счетам.
     * В случае успеха генерируется {@link OperationStatementResult}, а иначе код ошибки
     * @param listener интерфейс обратного вызова для обработки результата
     *                 завершения операции.
     */
    void statement(CardModuleResultListener<OperationStatementResult> listener);

    /**
     * Закрытие бизнес-дня.
     */
    void closeBusinessDay();
}
