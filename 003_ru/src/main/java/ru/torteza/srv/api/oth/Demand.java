package ru.torteza.srv.api.oth;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Описывает сообщение о нехватки партнеров для работы с какой либо услугой
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Demand")
public class Demand implements Serializable {
  /**
   * No serialVersionUID is declared, so the default one is derived from the class shape and
   * changes if fields change.
   */
  @XmlAttribute(name = "id")
  private int id;
  /**
   * Service id is a short, so values above 32767 cannot be carried.
   */
  @XmlAttribute(name = "sid")
  private short idService;
  @XmlElement(name = "txt")
  private String text;

  /**
   * Конструктор по умолчанию, используется JAXB
   */
  public Demand() {
  }

  /**
   * Создает объект запроса на кол-во партнеров, которых нехватает для работы с какой-либо услугой
   *
   * @param id          идентификатор
   * @param idService   идентификатор услуги
   * @param description описание проблемы
   */
  public Demand(int id, short idService, String description) {
    this.id = id;
    this.idService = idService;
    // The description is sent as the "txt" element.
    this.text = description;
  }

  /**
   * Код запроса
   *
   * @return идентификатор
   */
  public int getId() {
    return id;
  }

  /**
   * Идентификатор услуги
   * @return идентификатор услуги
   */
  public short getIdService() {
    return idService;
  }

  /**
   * Текст запроса
   *
   * @return строка
   */
  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return "Demand{" + "id=" + id + ", idService=" + idService + ", text=" + text + '}';
  }

}
