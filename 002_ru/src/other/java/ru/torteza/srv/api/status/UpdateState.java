/*
 * Carries the state of an update process together with the kind of update being applied, as two
 * short codes taken from the constants below. The object is mutable through its setters and
 * Java-serializable.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;

public class UpdateState implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Type codes and state codes share the values 0 to 2, so a value only has meaning in the field
   * it sits in: 0 in type is a software update, 0 in state is no update running.
   */
  public static final short SOFTWARE_UPDATE_TYPE = 0;
  public static final short ADV_UPDATE_TYPE = 1;
  public static final short DATA_UPDATE_TYPE = 2;
  public static final short UPDATE_OFF = 0;      // не идет апдейт
  public static final short UPDATE_ON = 1;       // идет апдейт
  public static final short UPDATE_SUCCSESS = 2; // завершен успешно
  public static final short UPDATE_ERROR = 3;    // ошибка
  /**
   * Текущее состояние процесса обновления ПО
   */
  private short state;
  private short type;

  public UpdateState() {
  }

  public UpdateState( short state ) {
    this.state = state;
  }

  public UpdateState( short state, short type ) {
    this.state = state;
    this.type = type;
  }

  public short getState() {
    return state;
  }

  public void setState( short state ) {
    this.state = state;
  }

  public short getType() {
    return type;
  }

  public void setType(short type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "UpdateState{" + "state=" + state + ", type="+ type +'}';
  }
}
