/*
 * Identifies a box by device class, device number and box number, each range-checked at
 * construction. Equality, hashing and ordering all use these three fields. Ordering compares
 * device class first, then device number, then box number, so instances work as keys in both hash
 * and sorted maps.
 */
package ru.torteza.storage.cash;

import java.io.Serializable;

public class BoxId implements Comparable<BoxId>, Serializable {

    /**
     * Named box numbers 0 to 8 for passing as boxNumber.
     */
    public static final short BOX_0 = 0;
    public static final short BOX_1 = 1;
    public static final short BOX_2 = 2;
    public static final short BOX_3 = 3;
    public static final short BOX_4 = 4;
    public static final short BOX_5 = 5;
    public static final short BOX_6 = 6;
    public static final short BOX_7 = 7;
    public static final short BOX_8 = 8;

    private static final long serialVersionUID = 1L;
    private final short deviceClass;//0..200
    private final short deviceNumber;//0..5
    private final short boxNumber;

    public BoxId(short deviceClass, short boxNumber) {
        // Device number defaults to 0.
        this(deviceClass, (short) 0, boxNumber);
    }

    /**
     *
     * @param deviceClass - класс устройства (0..200).
     * @param deviceNumber - номер устройства (0..5)
     * @param boxNumber - номер кармана
     */
    public BoxId(short deviceClass, short deviceNumber, short boxNumber) {
        if (deviceClass < 0 || deviceClass > 200) {
            throw new IllegalArgumentException("Device class must be in range[0..200]");
        }
        if (deviceNumber < 0 || deviceNumber > 5) {
            throw new IllegalArgumentException("Device number must be in range[0..5]");
        }
        // The range of the box number is left to StoreUtils.checkBoxId.
        StoreUtils.checkBoxId(boxNumber);
        this.deviceClass = deviceClass;
        this.deviceNumber = deviceNumber;
        this.boxNumber = boxNumber;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public short getDeviceNumber() {
        return deviceNumber;
    }

    public short getBoxNumber() {
        return boxNumber;
    }

    @Override
    public String toString() {
        return "BoxId{deviceClass=" + deviceClass
                + ", deviceNumber=" + deviceNumber
                + ", boxNumber=" + boxNumber + '}';
    }

    @Override
    public int hashCode() {
        // Example: class 1, device 0, box 2 gives 31*3+1=94, then 31*94+0=2914, then
        // 31*2914+2=90336.
        int hash = 3;
        hash = 31 * hash + this.deviceClass;
        hash = 31 * hash + this.deviceNumber;
        hash = 31 * hash + this.boxNumber;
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
        // Requires the exact same class, so an instance of a subclass is never equal to a BoxId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BoxId other = (BoxId) obj;
        if (this.deviceClass != other.deviceClass) {
            return false;
        }
        if (this.deviceNumber != other.deviceNumber) {
            return false;
        }
        if (this.boxNumber != other.boxNumber) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(BoxId other) {
        // Example: (1,0,5) sorts before (2,0,0) because device class decides first; box number
        // matters only when both other fields match.
        if (deviceClass == other.getDeviceClass()) {
            if (deviceNumber == other.getDeviceNumber()) {
                if (boxNumber == other.getBoxNumber()) {
                    return 0;
                } else {
                    return Short.compare(boxNumber, other.getBoxNumber());
                }
            } else {
                return Short.compare(deviceNumber, other.getDeviceNumber());
            }
        } else {
            return Short.compare(deviceClass, other.getDeviceClass());
        }
    }
}
