/*
 * Creates sensor drivers by reflection once the type, port, logger and options have been checked.
 * The port's type selects which constructor signature is looked up. The driver class name is built
 * from the lowercased type string. Every failure on that path, including a missing class or a
 * missing constructor, reaches the caller as CreatingException. createDescriptor builds a
 * SensorDescriptor from the "snr" features of the type.
 */
package ru.torteza.hdw.dev.sensors;

import org.slf4j.Logger;

import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.Port;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class SensorFactory extends BaseFactory {

    /**
     * Создание драйвера
     *
     * @param type - тип
     * @param port - порт
     * @param options - настройки драйвера
     * @param log - логгер
     * @return - драйвер
     * @throws CreatingException - ошибка создания
     */
    public static SensorDriver createDriver(String type, Port port,
            SensorOptions options, Logger log)
            throws CreatingException {

        check(type, port, log);

        if (options == null) {
            throw new CreatingException("Options is not set");
        }

        try {
            // Only serial and USB are matched by name; every other port type goes to the parallel
            // branch. A port that is not a ParallelPort fails the cast there, and that failure is
            // wrapped below.
            switch (port.getType()) {
                case SerialPort:
                    return createSerialDriver(type, (SerialPort) port, options, log);
                case UsbPort:
                    return createUsbDriver(type, (UsbPort) port, options, log);
                default:
                    return createLptDriver(type, (ParallelPort) port, options, log);
            }
        } catch (Exception ex) {
            // Class lookup, constructor lookup, cast and constructor exceptions all arrive here,
            // so callers handle a single exception type.
            throw new CreatingException(ex);
        }
    }

    public static SensorDescriptor createDescriptor(String type) throws CreatingException {
        return new SensorDescriptor(getFeaturesQuietly("snr", type));
    }

    private static SensorDriver createSerialDriver(String type, SerialPort port, SensorOptions options, Logger log)
            throws Exception {
        // The driver class is found by convention: type "Abc" loads
        // ru.torteza.hardware.snr.abc.driver.Driver. That class needs a public constructor
        // taking the concrete port class, SensorOptions and Logger.
        String pkg = "ru.torteza.hardware.snr." + type.toLowerCase() + ".driver.Driver";
        // Class.forName loads and initializes the class through this factory's class loader.
        Class<?> cl = Class.forName(pkg);
        // getConstructor finds only a public constructor whose parameter types match exactly, so
        // the driver must declare SerialPort itself rather than a supertype such as Port.
        return (SensorDriver) cl.getConstructor(SerialPort.class, SensorOptions.class, Logger.class).
                newInstance(port, options, log);
    }

    private static SensorDriver createUsbDriver(String type, UsbPort port, SensorOptions options, Logger log)
            throws Exception {
        // The class name is the same as for serial; only the first constructor parameter differs.
        // One Driver class can therefore support several port kinds by declaring one constructor
        // for each.
        String pkg = "ru.torteza.hardware.snr." + type.toLowerCase() + ".driver.Driver";
        Class<?> cl = Class.forName(pkg);
        return (SensorDriver) cl.getConstructor(UsbPort.class, SensorOptions.class, Logger.class).
                newInstance(port, options, log);
    }

    private static SensorDriver createLptDriver(String type, ParallelPort port, SensorOptions options, Logger log)
            throws Exception {
        // Requires a public constructor whose first parameter is exactly ParallelPort.
        String pkg = "ru.torteza.hardware.snr." + type.toLowerCase() + ".driver.Driver";
        Class<?> cl = Class.forName(pkg);
        return (SensorDriver) cl.getConstructor(ParallelPort.class, SensorOptions.class, Logger.class).
                newInstance(port, options, log);
    }
}
