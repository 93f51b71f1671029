package ru.torteza.srv.api.oth;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Интерфейс для передачи информации о количестве свободного места на принтере
 *
 */
public interface SpaceSender {
  /**
   * Отправка из ПТК данных о количест ве свободого места на принтере.
   *
   * @param freeSpace Количество свободного места на принтере в процентах-целых
   * @return true - метод отработал успешно, false - не удалось сохранить информацию о количестве свободного
   * места на принтере
   */
  boolean sendSpace(int freeSpace) throws ConnectorException;
}
