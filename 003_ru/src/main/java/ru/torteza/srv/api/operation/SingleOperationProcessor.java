package ru.torteza.srv.api.operation;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс для обработки одной операции
 *
 */
public interface SingleOperationProcessor {
  /**
   * Регистрация платежа
   *
   * @param operation операция для регистрации
   * @return Результат выполнения операции
   * @throws ConnectorException
   */
  ProcessingResult process(Operation operation) throws ConnectorException;
}
