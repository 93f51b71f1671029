package ru.torteza.hardware.lookup;

import ru.torteza.hardware.search.Searchable;
import ru.torteza.io.serial.SerialPort;

/**
 * Supplies one device description and the search object for that device.
 */
public interface DeviceFactory {

    DeviceDescription getDeviceDescription();

    Searchable createSearchable();

    /**
     * @return a check of the device on the given port, or null when the factory has none
     */
    default PortChecker createChecker(SerialPort port) {
        return null;
    }
}
