/*
 * Groups the device-side handles an environment hands out: six accessors, each returning one
 * object whose declared type decides what the caller can do with it.
 */
package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.hdw.CardReader;
import ru.torteza.input.model.advanced.actions.hdw.DeviceAvailability;
import ru.torteza.input.model.advanced.actions.hdw.DeviceControl;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.hdw.WebcamDevice;

public interface HardwareApi {

    SmartCardHandler getDisplay();

    CardReader getPrinter();

    DeviceControl getCardReader();

    WebcamDevice getPinPad();

    ActionHandler getScanner();

    DeviceAvailability getScale();

}
