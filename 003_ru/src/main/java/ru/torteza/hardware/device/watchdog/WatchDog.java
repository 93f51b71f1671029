/*
 * Contract for watchdog devices: device info, a reset that may fail with an I/O error, and
 * registration of event listeners.
 */
package ru.torteza.hardware.device.watchdog;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfoProvider;

public interface WatchDog extends DeviceInfoProvider {
    void reset() throws IOException;
    void addListener(final EventListener listener);
}
