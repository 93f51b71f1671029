package ru.torteza.srv.api.operation;

import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс для работы с операциями
 *
 */
public interface OperationProcessor {
  /**
   * Выполняет операцию в случае успешной регситрации одновременно всех
   * операций или ни одной
   *
   * @param operations операции для обработки
   * @return флаг выполнения операции
   * @throws ConnectorException
   */
  boolean process(Operation[] operations) throws ConnectorException;

  /**
   * Возвращет массив результата обработки операции, содержащий
   * информацию о результате обработки каждой операции в отдельности
   *
   * @param operations операции для обработки
   * @return результат обрабатываемой операции
   * @throws ConnectorException
   */
  OperationState[] processWithResult(Operation[] operations) throws ConnectorException;

  /**
   * Выполняет операции в случае успешной регситрации одновременно всех
   * операций или ни одной, с гарантией сохранения последовательности операций
   *
   * @param groups групповые операции операции для обработки
   * @return флаг выполнения операции
   * @throws ConnectorException
   */
  boolean processGroup(GroupOperation[] groups) throws ConnectorException;

}
