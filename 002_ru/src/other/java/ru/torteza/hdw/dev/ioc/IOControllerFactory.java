package ru.torteza.hdw.dev.ioc;

import org.slf4j.Logger;

import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class IOControllerFactory extends BaseFactory {

    /**
     * Builds the driver class name from the lowercased type, so "Abc" becomes
     * ru.torteza.hardware.ioc.abc.driver.Driver. That class needs a public (SerialPort, Logger)
     * constructor. Every reflection failure is wrapped in CreatingException.
     */
    public static IOControllerDriver createDriver(String type, SerialPort port, Logger log)
            throws CreatingException {
        check(type, port, log);
        String pkg = "ru.torteza.hardware.ioc."
                + type.toLowerCase() + ".driver.Driver";

        try {
            Class<?> cl = Class.forName(pkg);
            IOControllerDriver cr = (IOControllerDriver) cl.getConstructor(
                    SerialPort.class,
                    Logger.class).
                    newInstance(port,
                            log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }
}
