/*
 * Immutable, serializable identity of a device, made of a class code, a type string and a number
 * that tells apart devices of the same class and type. The two-argument constructor uses number
 * ID0. equals and hashCode cover all three fields and compare the type null-safely, so instances
 * can serve as map keys.
 */
package ru.torteza.hdw;

import java.io.Serializable;
import java.util.Objects;

public class DeviceId implements Serializable {
    public static final short ID0 = 0;
    private static final long serialVersionUID = 1L;
    private final short deviceClass;
    private final String type;
    private final short number;

    /**
     * Uses number ID0 (0) for the first or only device of a class and type.
     */
    public DeviceId(short deviceClass, String type) {
        this(deviceClass, type, ID0);
    }

    public DeviceId(short deviceClass, String type, short number) {
        this.deviceClass = deviceClass;
        // The type is not validated and may be null; Hardware uses it unchanged, without
        // lowercasing, when building parameter keys.
        this.type = type;
        this.number = number;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public String getType() {
        return type;
    }

    public short getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "DeviceId{" + "deviceClass=" + deviceClass + ", type='" + type + '\'' + ", number=" + number + '}';
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + deviceClass;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + number;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceId other = (DeviceId) obj;
        if (this.deviceClass != other.deviceClass) {
            return false;
        }
        if (this.number != other.number) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        return true;
    }
    
    
}
