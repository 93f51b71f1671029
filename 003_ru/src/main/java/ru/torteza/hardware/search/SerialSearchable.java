/*
 * Serial device probe: offers parameter sets per priority, says whether it can handle a port,
 * identifies the device, then reports identity.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

public interface SerialSearchable {
    SerialParams[] getParams(int priority);
    DeviceDescription identify(SerialPort port) throws NotFoundException;
    boolean canHandle(SerialPort port);
    String getIdentity();
}
