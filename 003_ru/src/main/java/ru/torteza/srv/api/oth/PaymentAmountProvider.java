package ru.torteza.srv.api.oth;

import java.util.Date;

import ru.torteza.srv.connector.ConnectorException;

/**
 * Предоставляет кол-во платежей по определенной услуге
 *
 */
public interface PaymentAmountProvider {
  /**
   * Возвращает кол-во платежей, по определенной услуге за день, с учетом фильтров
   *
   * @param barcode        уникальный идентификатор услуги
   * @param random         случайный параметр
   * @param filterStatusID фильтр, согласно которому, будет определяться кол-во платежей по статусу,
   *                       если null, значит фильтровать по статусу не нужно
   * @param filterCategory фильтр, согласно которому будет определяться кол-во платежей по категории,
   *                       если параметр = 0, значит фильтровать по категории не нужно
   * @param filterRegion   фильтр, согласно которому будет определяться кол-во платежей по региону,
   *                       если параметр = 0, значит фильтровать по региону не нужно
   * @param date           дата, за которую проверяется кол-во платежей
   * @return кол-во платежей, за день по услуге
   * @throws ConnectorException прикладное исключение
   */
  int getPaymentsAmount(
      String barcode,
      int random,
      Short filterStatusID,
      int filterCategory,
      int filterRegion,
      Date date) throws ConnectorException;
}
