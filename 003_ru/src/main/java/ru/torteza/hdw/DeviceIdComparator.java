/*
 * Orders device ids by class code, then by number, then by type text; subtracting two shorts
 * cannot overflow an int, but a null type throws NullPointerException in compareTo.
 */
package ru.torteza.hdw;

import java.io.Serializable;
import java.util.Comparator;

public class DeviceIdComparator implements Serializable, Comparator<DeviceId> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(DeviceId o1, DeviceId o2) {
        if(o1.getDeviceClass()!=o2.getDeviceClass())
            return o1.getDeviceClass()-o2.getDeviceClass();
        else if(o1.getNumber()!=o2.getNumber())
            return o1.getNumber()-o2.getNumber();
        else
            return o1.getType().compareTo(o2.getType());
    }
}
