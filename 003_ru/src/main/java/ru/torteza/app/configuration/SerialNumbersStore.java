/*
 * Serializable map from device kind to serial number string; this is the object that
 * SerialNumbersStorage writes to disk.
 */
package ru.torteza.app.configuration;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public class SerialNumbersStore implements Serializable {
    /**
     * Kept fixed so that files written earlier still deserialize while the class stays compatible.
     */
    private static final long serialVersionUID = 2651247641241471765L;

    public enum Type {VALIDATOR, PRINTER, MODEM, FIRST_MONITOR, SECOND_MONITOR, TERMINAL};

    private Map<Type, String> numbers;

    /**
     * Uses the caller's map as given rather than an EnumMap.
     */
    public SerialNumbersStore(Map<Type, String> numbers) {
        this.numbers = numbers;
    }

    public SerialNumbersStore() {
        numbers = new EnumMap<Type, String>(Type.class);
    }

    public Map<Type, String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Map<Type, String> numbers) {
        this.numbers = numbers;
    }

    /**
     * Returns null for a type with no stored number.
     */
    public String getSerial(Type type) {
        return numbers.get(type);
    }

    @Override
    public String toString() {
        return "DeviceSerialNumbers{" +
                "numbers=" + numbers +
                '}';
    }
}
