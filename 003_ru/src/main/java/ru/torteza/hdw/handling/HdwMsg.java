/*
 * Turns numeric device codes into text from one resource bundle. Each method builds a dotted key
 * from its arguments and passes it to get, which falls back to the key itself.
 * getState(DeviceState) joins the state text with the flag texts as "state[flags]".
 */
package ru.torteza.hdw.handling;

import java.util.ResourceBundle;

public class HdwMsg {

  /**
   * Loaded once at class initialization with base name ru.torteza.hdw.handling.messages and the
   * default locale; if the bundle is missing, getBundle throws and the class cannot initialize.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(HdwMsg.class
      .getPackage().getName() +".messages");

  public static String get(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (Exception e) {
      // A missing entry comes back as its key, for example "state.-2", rather than as an error.
      return key;
    }
  }

  public static String getState(DeviceState state) {
    // A null state gives null, not the text "null[...]".
    if (state == null) {
      return null;
    }
    String stateString;
    String flags;
    stateString = getState(state.getDeviceClass(), state.getState());
    flags = getFlags(state.getDeviceClass(), state.getFlags());
    return stateString + "[" + flags + "]";
  }

  /**
   * Получить описание состояния по коду.
   *
   * @param state Код ошибки
   * @return Текстовое описание ошибки
   */
  public static String getState(int deviceClass, int state) {
    // Codes at or below zero are looked up without the class: state -2 gives "state.-2" for any
    // class, while state 5 with class 3 gives "state.3.5".
    String devClass = state <= 0 ? "" : deviceClass + ".";
    return get("state." + devClass + state);
  }

  public static String getStateTitle(int deviceClass, int state) {
    String devClass = state <= 0 ? "" : deviceClass + ".";
    return get("state.title." + devClass + state);
  }

  public static String getFraudMarker(int markerId) {
    return get("fraud." + markerId);
  }

  public static String getBvrEvent(int eventId) {
    return get("bvr.event." + eventId);
  }

  public static String getFlags(int deviceClass, int flags) {
    // A zero mask returns "OK" without looking up the bundle.
    if (flags == DeviceState.FLAG_OK) {
      return "OK";
    }
    int flag;
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < 16; ++i) {
      flag = 1 << i;
      // Only bits 0 to 15 are tested, so higher bits such as FLAG_UNSTABLE_CONNECTION add no text,
      // and a mask holding only such bits returns an empty string.
      if ((flags & flag) > 0) {
        if (res.length() > 0) {
          res.append(", ");
        }
        res.append(getFlag(deviceClass, flag));
      }
    }
    return res.toString();
  }

  /**
   * Получить описание флага по коду.
   *
   * @param flag Код ошибки
   * @return Текстовое описание ошибки
   */
  public static String getFlag(int deviceClass, int flag) {
    String hexFlag;
    // The flag is formatted as four-digit lowercase hex, so class 2 with flag 4 gives the key
    // "flag.2.0x0004".
    return get("flag." + deviceClass + "." + (hexFlag = String.format("0x%04x", flag)));
  }

  public static String getFlagsTitle(int deviceClass, int flags) {
    if (flags == DeviceState.FLAG_OK) {
      return "OK";
    }
    int flag;
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < 16; ++i) {
      flag = 1 << i;
      if ((flags & flag) > 0) {
        if (res.length() > 0) {
          res.append(", ");
        }
        res.append(getFlagTitle(deviceClass, flag));
      }
    }
    return res.toString();
  }

  public static String getFlagTitle(int deviceClass, int flag) {
    String hexFlag;
    return get("flag.title." + deviceClass + "." + (hexFlag = String.format("0x%04x", flag)));
  }

  public static String getSensor(int sensorType) {
    return get("sensor." + sensorType);
  }

  public static String getSensorEvent(int sensorType, int eventId) {
    return get("sensor.event." + sensorType + "." + eventId);
  }

}
