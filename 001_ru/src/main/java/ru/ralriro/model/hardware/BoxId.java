/*
 * Identifies a box by device class, device number and box number, each range-checked on
 * construction and unchangeable afterwards. Equality, hashing and ordering all use exactly these
 * three fields, so instances work as map keys and sort by class, then device, then box. Gson field
 * names are fixed by SerializedName and the class is marked for ProGuard to keep.
 */
package ru.ralriro.model.hardware;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import proguard.annotation.Keep;

@Keep
public class BoxId implements Serializable, Comparable<BoxId> {
    private static final long serialVersionUID = 1L;

    public static final int BOX_0 = 0;
    public static final int BOX_1 = 1;
    public static final int BOX_2 = 2;
    public static final int BOX_3 = 3;
    public static final int BOX_4 = 4;
    public static final int BOX_5 = 5;
    public static final int BOX_6 = 6;
    public static final int BOX_7 = 7;
    public static final int BOX_8 = 8;

    /**
     * 0-200
     */
    @SerializedName("deviceClass")
    private final int deviceClass;
    /**
     * 0-5, 0 - default device
     */
    @SerializedName("deviceNumber")
    private final int deviceNumber;
    @SerializedName("boxNumber")
    private final int boxNumber;


    /**
     * Shortcut for the default device: deviceNumber is set to 0.
     */
    public BoxId(int deviceClass, int boxNumber) {
        this(deviceClass, 0, boxNumber);
    }

    /**
     * Accepts class 0..200, device 0..5 and box 0..10; any value outside throws
     * IllegalArgumentException before a field is set.
     */
    public BoxId(int deviceClass, int deviceNumber, int boxNumber) {
        if (deviceClass < 0 || deviceClass > 200) {
            throw new IllegalArgumentException("Device class must be in range[0..200]");
        }

        if (deviceNumber < 0 || deviceNumber > 5) {
            throw new IllegalArgumentException("Device number must be in range[0..5]");
        }

        if (boxNumber < 0 || boxNumber > 10) {
            throw new IllegalArgumentException("Box number must be in range 0..10, but value is: " + boxNumber);
        }
        this.deviceClass = deviceClass;
        this.deviceNumber = deviceNumber;
        this.boxNumber = boxNumber;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    @Override
    public String toString() {
        // Prints the three numbers joined by colons, e.g. BoxId{1:0:2}.
        return "BoxId{" +
                deviceClass + ":" + deviceNumber + ":" + boxNumber +
                '}';
    }

    @Override
    public int hashCode() {
        // Example: BoxId(1, 0, 2) gives 3, then 31*3+1 = 94, 31*94+0 = 2914, 31*2914+2 = 90336.
        final int prime = 31;
        int result = 3;
        result = prime * result + deviceClass;
        result = prime * result + deviceNumber;
        result = prime * result + boxNumber;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing runtime classes means an instance of a subclass never equals a plain BoxId.
        if (getClass() != obj.getClass())
            return false;
        BoxId other = (BoxId) obj;
        if (deviceClass != other.deviceClass)
            return false;
        if (deviceNumber != other.deviceNumber)
            return false;
        if (boxNumber != other.boxNumber)
            return false;
        return true;
    }

    @Override
    public int compareTo(BoxId o) {
        // Compares class first, device number second, box number last; a null argument throws
        // NullPointerException, and the result is 0 exactly when equals is true.
        if (deviceClass == o.getDeviceClass()) {
            if (deviceNumber == o.getDeviceNumber()) {
                if (boxNumber == o.getBoxNumber()) {
                    return 0;
                }
                return Integer.compare(boxNumber, o.getBoxNumber());
            }
            return Integer.compare(deviceNumber, o.getDeviceNumber());
        }
        return Integer.compare(deviceClass, o.getDeviceClass());
    }
}
