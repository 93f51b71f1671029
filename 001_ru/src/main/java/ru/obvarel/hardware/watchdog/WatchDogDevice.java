/*
 * Marker type for watchdog devices that adds nothing to Device.
 */
package ru.obvarel.hardware.watchdog;

import ru.torteza.hdw.base.Device;

public interface WatchDogDevice extends Device {
}
