package ru.torteza.srv.connector;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.operation.Operation;
import ru.torteza.srv.api.oth.FindOperationResult;

/**
 * Every operation reports a failure by throwing ConnectorException rather than through its return
 * value.
 */
public interface ConnectorService {
    /**
     * Вернуть сумму, которую можно снять.
     *
     * @return остаток на счете
     */
    long getBalance(short balanceType) throws ConnectorException;

    /**
     * Вернуть суммы на 0-м картридже, которые еще не прошли инкассацию.
     * @return коллекции денег.
     */
    MoneyCollection[] getCollections() throws ConnectorException;

    /**
     * Поиск операции с указанными операционными реквизитами.
     * 
     * @param operationType
     *                тип операции
     * @param station
     *                идентификатор точки
     * @param zNumber
     *                номер смены
     * @param cheque
     *                номер чека
     * @param money
     *                наличность
     * @return найденная операция
     * @throws ConnectorException
     *                 e
     */
    FindOperationResult findOperation(Short operationType, Integer station, String zNumber, String cheque, Integer money) throws ConnectorException;

    /**
     * Like findOperation, this takes boxed arguments, so callers may pass null; the interface does
     * not define what null means.
     */
    FindOperationResult findOperationAdv(String extCard, String merchant, String visibleTid, Integer operationCount) throws ConnectorException;

    /**
     * Получить ксерокопию чека по операции.
     * 
     * @param operationId
     *                номер операции.
     * @param accessKey
     *                ключ доступа.
     */
    Operation checkCopy(long operationId, String accessKey) throws ConnectorException;

}
