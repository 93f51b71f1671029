/*
 * Describes an input device that reports its evdev version, bus, vendor, product and version ids,
 * name and supported events, takes input listeners, and can be closed.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import java.util.List;
import java.util.Map;

public interface IEventDevice {

    int getEvdevVersion();

    // input device ids
    short getBusID();
    short getVendorID();
    short getProductID();
    short getVersionID();

    String getDeviceName();

    Map<Integer, List<Integer>> getSupportedEvents();

    void addListener(InputListener listener);
    void removeListener(InputListener listener);

    void close();
    
}
