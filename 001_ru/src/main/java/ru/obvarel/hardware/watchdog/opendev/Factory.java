/*
 * Creates the Open Dev watchdog driver. It exposes a fixed DeviceDescription, whose type Driver
 * also reuses. create opens the configured port and wraps it in a Driver. No searchable or port
 * checker is offered.
 */
package ru.obvarel.hardware.watchdog.opendev;

import ru.obvarel.hardware.watchdog.ImplementationFactory;
import ru.obvarel.hardware.watchdog.ThreadedDevice;
import ru.obvarel.hardware.watchdog.WatchDogConfiguration;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public class Factory implements ImplementationFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("wdt", "opendev", "Open Dev watch dog");

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        // Both this and createChecker return null, so no search or port check is provided for this
        // device type.
        return null;
    }

    @Override
    public PortChecker createChecker(SerialPort sp) {
        return null;
    }

    @Override
    public ThreadedDevice create(WatchDogConfiguration conf) throws CreatingException {
        final SerialPort port;
        try {
            // Fixed serial settings are 9600 baud, eight data bits, one stop bit and no parity. A
            // badly formatted port string is rethrown as CreatingException.
            port = PortOpener.open(conf.getPort(), new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
            return new Driver(port);
        } catch (WrongPortFormatException e) {
            throw new CreatingException(e);
        }
    }
}
