/*
 * Builds a SensorDriver by reflection from a driver name and a Port. The port's type selects one
 * of three creator methods, and each loads the class ru.torteza.hardware.snr.<lower-cased
 * name>.driver.Driver and calls its constructor that takes that port type, SensorOptions and
 * Logger. Failures in the lookup, the cast or the construction reach the caller as
 * CreatingException.
 */
package ru.torteza.hdw.dev.sensor;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.Port;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class SensorFactory extends DeviceParams{

    private static SensorDriver create(String drv, Port port, SensorOptions option, Logger log) throws CreatingException{
        requireAll(drv, port, log);

		// Options are checked on their own, with a separate message.
		if (option == null) {
			throw new CreatingException("Options is not set");
        }

        SensorDriver driver;
        try {
            switch (port.getType()){
				case SerialPort:
                    driver = createSerial(drv, (SerialPort) port , option, log);
                    break;
				case UsbPort:
                    driver = createUsb(drv, (UsbPort) port , option, log);
                    break;
                // Every port type other than serial and USB lands here and is cast to
                // ParallelPort; a failing cast is caught below like any reflection error.
                default:
                    driver = createParallel(drv, (ParallelPort) port, option, log);
                    break;
            }
        } catch (Exception ex) {
			// Checked reflection errors (class not found, no matching constructor, a constructor
			// that throws) and runtime errors are all wrapped the same way.
			throw new CreatingException(ex);
        }

        return driver;
    }

    private static SensorFeatures loadProperties(String drv) throws CreatingException{
        // Passes "snr" and the driver name to getDeviceFeatures and wraps the returned bitmask for
        // bit tests.
        return new SensorFeatures(getDeviceFeatures("snr",drv));
    }

    private static SensorDriver createSerial(String drv, SerialPort port, SensorOptions option, Logger log) throws Exception{
        // The driver class is looked up by name from the lower-cased driver name, e.g. "ABC" loads
        // ru.torteza.hardware.snr.abc.driver.Driver, which needs a public (SerialPort,
        // SensorOptions, Logger) constructor.
        return (SensorDriver) Class.forName("ru.torteza.hardware.snr." + drv.toLowerCase() + ".driver.Driver").
                getConstructor(SerialPort.class, SensorOptions.class, Logger.class).
                newInstance(port, option, log);
    }

    /**
     * Same naming rule as createSerial; the driver class needs a public (UsbPort, SensorOptions,
     * Logger) constructor.
     */
    private static SensorDriver createUsb(String drv, UsbPort port, SensorOptions option, Logger log) throws Exception{
        return (SensorDriver) Class.forName("ru.torteza.hardware.snr." + drv.toLowerCase() + ".driver.Driver").
                getConstructor(UsbPort.class, SensorOptions.class, Logger.class).
                newInstance(port, option, log);
    }

    /**
     * Same naming rule again; here the constructor must take (ParallelPort, SensorOptions,
     * Logger).
     */
    private static SensorDriver createParallel(String drv, ParallelPort port, SensorOptions option, Logger log) throws Exception{
        return (SensorDriver) Class.forName("ru.torteza.hardware.snr." + drv.toLowerCase() + ".driver.Driver").
                getConstructor(ParallelPort.class, SensorOptions.class, Logger.class).
                newInstance(port, option, log);
    }
}
