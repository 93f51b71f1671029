package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Содержит информацию об операции
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindOperationResult")
public class FindOperationResult implements Serializable {

  /**
   * A primitive state reads as 0 when the attribute is absent, so 0 cannot be told apart from a
   * missing value.
   */
  @XmlAttribute(name = "state")
  private int state;
  @XmlAttribute(name = "time")
  private Date timeProcess;
  /**
   * Boxed Long, so a missing "id" attribute stays null rather than 0.
   */
  @XmlAttribute(name = "id")
  private Long idOperation;
  @XmlAttribute(name = "service")
  private String service;

  /**
   * @return статус операции
   */
  public int getState() {
    return state;
  }

  /**
   * @param state устанавливает статус операции
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * @return время выполнения операции
   */
  public Date getTimeProcess() {
    return timeProcess;
  }

  /**
   * @param timeProcess устанавливает время выполнения операции
   */
  public void setTimeProcess(Date timeProcess) {
    // The Date is stored by reference, not copied.
    this.timeProcess = timeProcess;
  }

  /**
   * @return идентификатор операции
   */
  public Long getIdOperation() {
    // May return null; unboxing it into a long throws NullPointerException.
    return idOperation;
  }

  /**
   * @param idOperation устанавливает идентификатор операции
   */
  public void setIdOperation(Long idOperation) {
    this.idOperation = idOperation;
  }

  /**
   * @return наименование службы, которой совершена операция
   */
  public String getService() {
    return service;
  }

  /**
   * @param service устанавливает имеенование службы, которой совершена платеж
   */
  public void setService(String service) {
    this.service = service;
  }

  @Override
  public String toString() {
    return "FindOperationResult{" + "state=" + state + ", timeProcess=" + timeProcess + ", idOperation=" + idOperation +
           ", service=" + service + '}';
  }
}
