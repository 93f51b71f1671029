package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Определяет интерфейс для отправки информации об ошибках, возникающих при заполнении какой-либо формы
 *
 */
public interface JammSender {
  /**
   * Отправление проблем, возникающих в ПТК при операции с потребителями. <br> призванных выявить проблемы в работе
   * программы
   *
   * @param jamms Информация об ошибках, возникающих при вводе служебной информации
   * @return информаци о состоятельности сохранения информации
   */
  boolean sendJamm(JammInfo[] jamms) throws ConnectorException;
}
