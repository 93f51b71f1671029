/*
 * Value object that pairs a device class with a state code and a bit mask of flags. State codes
 * are zero for OK and negative for the general failures defined here. HdwMsg turns an instance
 * into text by looking up the state code and each set flag bit. No method changes the fields after
 * construction.
 */
package ru.torteza.hdw.handling;

/**
 * Состояние устройства
 */
public class DeviceState {
  /**
   * Все окей
   */
  public static final int STATE_OK = 0;
  /**
   * Не удалось создать драйвер для устройства
   */
  public static final int STATE_CREATING_ERROR = -1;
  /**
   * проблемы ввода-вывода
   */
  public static final int STATE_IO_ERROR = -2;
  /**
   * Устройство пусто
   */
  public static final int STATE_EMPTY = -3;
  /**
   * Устройство занято
   */
  public static final int STATE_BUSY = -4;
  /**
   * Заклинивание секции
   */
  public static final int STATE_JAM = -5;
  /**
   * Устройство недоступно
   */
  public static final int STATE_UNKNOWN = -6;
  /**
   * Прочая ошибка
   */
  public static final int STATE_COMMON_ERROR = -7;
  /**
   * Устройство на обслуживании
   */
  public static final int STATE_SERVICING = -8;
  /**
   * Нет ошибок
   */
  public static final int FLAG_OK = 0;
  /**
   * Устройство постоянно падает (пока не работает надёжно)
   */
  public static final int FLAG_UNSTABLE_CONNECTION = 0x80000000;
  /**
   * Класс устройства
   */
  private final short deviceClass;
  /**
   * состояние
   */
  private final int state;
  /**
   * ошибки
   */
  private int flags;

  /**
   * Flags stay 0, which equals FLAG_OK.
   */
  public DeviceState(short deviceClass, int state) {
    this.deviceClass = deviceClass;
    this.state = state;
  }

  /**
   * Flags are taken as a raw bit mask; any combination, including FLAG_UNSTABLE_CONNECTION in the
   * sign bit, is stored without a check.
   */
  public DeviceState(short deviceClass, int state, int flags) {
    this.deviceClass = deviceClass;
    this.state = state;
    this.flags = flags;
  }

  public int getState() {
    return state;
  }

  public int getFlags() {
    return flags;
  }

  public short getDeviceClass() {
    return deviceClass;
  }

  /**
   * Checks only the state code, so STATE_OK with FLAG_UNSTABLE_CONNECTION set still returns true.
   */
  public boolean isOk() {
    return state == STATE_OK;
  }

  @Override
  public String toString() {
    return "DeviceState{" +
        "deviceClass=" + deviceClass +
        ", state=" + state +
        ", flags=" + flags +
        '}';
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 29 * hash + this.deviceClass;
    hash = 29 * hash + this.state;
    hash = 29 * hash + this.flags;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // instanceof accepts subclasses, unlike DeviceInfo.equals, which requires the exact class.
    if (!(obj instanceof DeviceState)) {
      return false;
    }
    final DeviceState other = (DeviceState) obj;
    if (this.deviceClass != other.deviceClass) {
      return false;
    }
    if (this.state != other.state) {
      return false;
    }
    if (this.flags != other.flags) {
      return false;
    }
    return true;
  }
}
