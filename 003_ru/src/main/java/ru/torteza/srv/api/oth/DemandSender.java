package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Определяет интерфейс для отправки сообщений стороннему серверу
 *
 */
public interface DemandSender {
  /**
   * Отправка запроса на включение партнеров-дублеров для участия в платежных точках
   *
   * @param demands список запросов
   * @return флаг выполнения
   * @throws ConnectorException прикладная или серверная ошибка
   */
  boolean demand(Demand[] demands) throws ConnectorException;
}
