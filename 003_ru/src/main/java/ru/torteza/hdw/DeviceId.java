/*
 * Identifies a device by class code, type string and instance number, all fixed at construction;
 * the two-argument constructor sets the number to ID0, which is 0. equals and hashCode use all
 * three fields and treat a null type null-safely, so ids can serve as map keys; DeviceIdComparator
 * defines their sort order.
 */
package ru.torteza.hdw;

import java.io.Serializable;
import java.util.Objects;

public class DeviceId implements Serializable{
    public static final short ID0 = 0;
    
    private static final long serialVersionUID = 1L;
    private final short deviceClass;
    private final String type;
    private final short number;
    
    public DeviceId(short deviceClass, String type) {
        this(deviceClass, type, ID0);
    }
    
    public DeviceId(short deviceClass, String type, short number) {
        this.deviceClass = deviceClass;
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
        // Each field is folded in with multiplier 97; a null type adds 0 through Objects.hashCode,
        // which matches the null-safe Objects.equals in equals.
        hash = 97 * hash + this.deviceClass;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + this.number;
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
        return Objects.equals(this.type, other.type);
    }
    
    
    
}
