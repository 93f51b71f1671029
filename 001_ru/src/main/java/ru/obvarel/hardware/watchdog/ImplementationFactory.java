/*
 * Device factory that builds a threaded watchdog device from one configuration entry.
 */
package ru.obvarel.hardware.watchdog;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;

public interface ImplementationFactory extends DeviceFactory {

    ThreadedDevice create(WatchDogConfiguration configuration) throws CreatingException;


}
