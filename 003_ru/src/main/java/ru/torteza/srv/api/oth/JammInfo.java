package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.service.Service;

/**
 * Информация о попыткеи ошибки ввода по услуге, появившейся при заполнении отдельного поля
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JammInfo")
public class JammInfo implements Serializable {
  /**
   * Package-private, but serialization still uses it. Changing it breaks deserialization of
   * earlier streams.
   */
  static final long serialVersionUID = -5599237473548758870L;
  @XmlAttribute(name = "sid")
  private int service;
  /**
   * Starts empty so a JammInfo built by JAXB never has a null form. The field has no annotation;
   * field access still maps it.
   */
  private Map<String, String> form = new HashMap<>();

  /**
   * Конструктор по умолчанию, используется JAXB.
   */
  public JammInfo() {
  }

  /**
   * Создает информацию о попытке ввода по определенной услуге
   *
   * @param service идентификатор услуги(для которой произошло ошибочное заполнение
   * @param form    содержимое формы
   */
  public JammInfo(Service service, Map<String, String> form) {
    // Only the service id is kept. A null service throws NullPointerException.
    this.service = service.getId();
    // The map is kept as passed, not copied. Passing null replaces the empty default.
    this.form = form;
  }

  /**
   * @return содержимое формы ввода
   */
  public Map<String, String> getForm() {
    return form;
  }

  /**
   * Идентификатор услуги
   *
   * @return идентификатор услуги
   */
  public int getService() {
    return service;
  }

  @Override
  public String toString() {
    return "JammInfo[service=" + service + ",form=" + form + "]";
  }
}
