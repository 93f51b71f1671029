package ru.torteza.srv.api.verify;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Тип вывода списка услуг на экран
 */
@XmlEnum
public enum VerifyScreenType {
  /**
   * Тип вывода. Простой табличный вывод.
   */
  Table1x,
  /**
   * Тип вывода. Двухколоночный вывод данных.
   */
  Table2x,

  /**
   * Тип вывода услуги "по умолчанию".
   */
  Default,

  /**
   * Тип вывода. Список селектора.
   */
  Selector
}
