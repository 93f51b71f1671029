/*
 * Holds a sensor's identity (device class, type and per-device id) and a set of listeners that can
 * be changed while events are sent. notifyListeners sends a new SensorEvent to each registered
 * listener. In STATE_ONE mode it does so for every value; in any other mode it does so only when
 * the value differs from the last one sent. The last value starts at 0, so in multi mode a first
 * value of 0 notifies nobody.
 */
package ru.torteza.hdw.dev.sensors;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Sensor {
    /*Типы*/

    public static final int SENSOR_DOOR = 1;
    /**
     * Shifting 1 left by one gives 2, so the door, shock and temperature types are 1, 2 and 3.
     */
    public static final int SENSOR_SHOCK = SENSOR_DOOR << 1;
    public static final int SENSOR_TEMPERATURE = 3;

    public static final int STATE_ONE = 1;    // Единственное состояние (слушать одно значение)
    /**
     * In this mode repeated equal values are suppressed; the three-argument constructor uses it by
     * default.
     */
    public static final int STATE_MULTI = 2;

    private final short deviceClass;  // класс устройтво
    /*
     * Тип датчика
     */
    private final int sensorType;     // тип датчика
    /*
     * Идентикатор датчика (одно устройство 
     * может иметь несколько одинаковых датчиков)
     */
    private final int id;

    /**
     * Only an exact STATE_ONE disables deduplication; any other number, not just STATE_MULTI,
     * behaves like multi mode.
     */
    private final int stateType;
    /*
     * Список слушателей
     */
    private final Set<SensorsListener> listeners;
    /*
     * Последнее состояние для слушателей
     */
    private int lastValue;

    public Sensor(short deviceClass, int sensorType, int id) {
        this.deviceClass = deviceClass;
        this.sensorType = sensorType;
        this.id = id;
        this.stateType = STATE_MULTI;
        // The set is backed by a ConcurrentHashMap, so listeners may be added or removed while
        // notifyListeners iterates without a ConcurrentModificationException. Adding the same
        // listener twice keeps one entry.
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<SensorsListener, Boolean>());
    }

    /**
     * statesType is stored unchecked; see stateType for how unknown values behave.
     */
    public Sensor(short deviceClass, int sensorType, int id, int statesType) {
        this.deviceClass = deviceClass;
        this.sensorType = sensorType;
        this.id = id;
        this.stateType = statesType;
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<SensorsListener, Boolean>());
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public int getType() {
        return sensorType;
    }

    public int getId() {
        return id;
    }

    /**
     * Добавление слушателя
     *
     * @param listener - слушатель
     */
    public void addListener(SensorsListener listener) {
        if (listener == null) {
            throw new NullPointerException("Sensor listener is null");
        }

        listeners.add(listener);
    }

    /**
     * 
     * @param listener - удаление слушателя
     */
    public void removeListener(SensorsListener listener) {
        // A null listener is ignored silently, unlike addListener, which throws.
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Оповестить внешние системы об изменении датчика.
     * Для STATE_ONE оповещение идёт при каждом значении, иначе только при изменении
     */
    public void notifyListeners(int value) {
        if (listeners != null) {
            // In multi mode with lastValue 5, a value of 5 is dropped and a value of 7 is stored
            // and sent; in STATE_ONE mode, 5 is sent again.
            if (lastValue != value || stateType == STATE_ONE) {
                lastValue = value;
                for (SensorsListener sl : listeners) {
                    // Each listener gets its own event object; an exception thrown by onChange
                    // stops delivery to the listeners not yet reached.
                    sl.onChange(
                            new SensorEvent(this, value)
                    );
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Sensor{"
                + "type=" + sensorType
                + ", id=" + id
                + ", lastValue=" + lastValue
                + ", listeners=" + listeners
                + '}';
    }
}
