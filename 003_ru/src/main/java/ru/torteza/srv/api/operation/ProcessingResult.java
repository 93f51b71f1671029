package ru.torteza.srv.api.operation;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.DataItem;

/**
 * Результат обработки операции
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessingResult")
public class ProcessingResult {
  /**
   * Результат
   */
  @XmlElement(name = "type")
  private ProcessingResultType type;
  /**
   * Данные, полученные в результате выполнения операции
   */
  @XmlElement(name = "items")
  private DataItem[] dataItems;
  /**
   * текст ошибки (если она произошла)
   */
  @XmlElement(name = "error")
  private String errorText;

  /**
   * Конструктор по умолчанию, создает успешный результат без данных
   */
  public ProcessingResult() {
    // JAXB also uses this constructor, so a document without a "type" element reads back as Ok.
    this(ProcessingResultType.Ok, null);
  }

  /**
   * Создает результат выполнения операции только с флагом выполнения
   *
   * @param type результат выполнения операции
   */
  public ProcessingResult(ProcessingResultType type) {
    this(type, null);
  }

  /**
   * Создает результат обработки операции
   *
   * @param type      результат выполнения операции
   * @param dataItems данные, полученные в результате выполнения операции
   */
  public ProcessingResult(ProcessingResultType type, DataItem[] dataItems) {
    // Rejecting null here means a result built through any constructor always has a type.
    if (type == null)
      throw new IllegalArgumentException("Нуждаюсь в ProcessingResultType");
    this.type = type;
    // The array is kept by reference, not copied; changes the caller makes later show through
    // getDataItems.
    this.dataItems = dataItems;
  }

  /**
   * Данные, полученные в результате выполнения операции
   *
   * @return данные операции
   */
  public DataItem[] getDataItems() {
    return dataItems;
  }

  /**
   * Результат обработки операции
   *
   * @return результат выполнения операции
   */
  public ProcessingResultType getType() {
    return type;
  }

  /**
   * Получить текст ошибки
   *
   * @return текст ошибки
   */
  public String getErrorText() {
    // No constructor or setter assigns errorText; it is set only when JAXB reads an "error"
    // element, otherwise null.
    return errorText;
  }

  @Override
  public String toString() {
    // Arrays.toString prints "null" for a missing array. The error text is not included.
    return "ProcessingResult[type=" + type + ",data=" + Arrays.toString(dataItems) + "]";
  }
}
