/*
 * Creates a card reader handle by reflection. It maps a type string to a driver class name, loads
 * that class and calls its three-argument constructor. A null type, logger or options, and any
 * failure to load, construct or cast the driver, are reported as CreatingException.
 */
package ru.torteza.hdw.dev.crd.contactless;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.CardReaderOptions2;
import ru.torteza.io.serial.SerialPort;

public final class DriverFactory {
    /**
     * port is not checked and is passed to the driver constructor as given, which may be null.
     */
    private static CardReaderHandle createDriver(String type, SerialPort port, CardReaderOptions2 options, Logger log) throws CreatingException {
        if (type == null) {
            throw new CreatingException("Type is not set");
        }
        if (log == null) {
            throw new CreatingException("Logger is not set");
        }
        if (options == null) {
            throw new CreatingException("Options is not set");
        }
        CardReaderHandle cr;
        // Type "ABC" resolves to ru.torteza.hardware.crd.abc.driver.Driver. That class needs a
        // public (SerialPort, CardReaderOptions2, Logger) constructor and must implement
        // CardReaderHandle.
        final String pkg = "ru.torteza.hardware.crd." + type.toLowerCase() + ".driver.Driver";
        try {
            final Class<?> cl = Class.forName(pkg);
            // A class that loads but does not implement CardReaderHandle fails this cast with
            // ClassCastException. An exception thrown inside the driver constructor also lands in
            // the second catch, so both end up wrapped in CreatingException.
            cr = (CardReaderHandle)
                    cl.getConstructor(SerialPort.class, CardReaderOptions2.class, Logger.class)
                            .newInstance(port, options, log);
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
        return cr;
    }
}
