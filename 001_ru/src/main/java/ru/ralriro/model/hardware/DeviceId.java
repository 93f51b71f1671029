/*
 * Names a device by class, type and number as an immutable key: equals and hashCode use all three
 * fields, and the short constructor fills number with 0, so a DeviceId built without a number
 * equals one built with number 0.
 */
package ru.ralriro.model.hardware;

import java.io.Serializable;
import java.util.Objects;

/**
 * A device of the point: its class, its type and its number among devices of that type.
 */
public class DeviceId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int deviceClass;
    private final String type;
    private final int number;

    public DeviceId(int deviceClass, String type) {
        this(deviceClass, type, 0);
    }

    public DeviceId(int deviceClass, String type, int number) {
        // A null type is refused here because equals and hashCode call into it.
        if (type == null) throw new IllegalArgumentException("Type is null");
        this.deviceClass = deviceClass;
        this.type = type;
        this.number = number;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public String getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceId)) return false;
        DeviceId other = (DeviceId) o;
        return deviceClass == other.deviceClass && number == other.number && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceClass, type, number);
    }

    @Override
    public String toString() {
        // Joins class, type and number with colons, for example "3:printer:0" from new DeviceId(3,
        // "printer").
        return deviceClass + ":" + type + ":" + number;
    }
}
