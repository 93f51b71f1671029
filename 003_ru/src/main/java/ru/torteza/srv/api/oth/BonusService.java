package ru.torteza.srv.api.oth;

import java.util.Date;

import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BonusResult;

/**
 * Интерфейс для службы работы с бонусами
 *
 */
public interface BonusService {
  /**
   * Регистрация бонусов
   *
   * @param account     лицевой счет по которому регистрируются бонусы
   * @param count       количество бонусов для регистрации
   * @param category    категория бонуса
   * @param bonusDate   дата регистрациибонуса
   * @return результат выполнения операции
   * @throws ConnectorException при возникшей сетевой ошибки
   */
  BonusResult registerBonus(String account, int count, int category, Date bonusDate) throws ConnectorException;

  /**
   * Использование бонусов
   *
   * @param account лицевой сччет по которому производится регситрация бонусов
   * @return результат перевода бонусов
   * @throws ConnectorException при возникновении прикладной или сетевой ошибки
   */
  int useBonus(String account) throws ConnectorException;


}
