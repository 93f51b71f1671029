/*
 * Creates RFID card reader drivers by reflection, from a type name.
 */
package ru.torteza.hdw.dev.crd.contactless;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.crd.CardReaderOptions;
import ru.torteza.io.serial.SerialPort;

public class RfidCardReaderFactory{
    

    public static RfidCardReaderDriver createDriver(
        String type, SerialPort port, CardReaderOptions options, Logger log) throws CreatingException {
        if (type == null)
        {
            throw new CreatingException("Type is not set");
        }
        if (log == null)
        {
            throw new CreatingException("Logger is not set");
        }
        if (options == null)
        {
            throw new CreatingException("Options is not set");
        }
        // Type "ABC" loads ru.torteza.hardware.crd.abc.driver.Driver, which needs a public
        // (SerialPort, CardReaderOptions, Logger) constructor and must implement
        // RfidCardReaderDriver. The port is not checked here and is passed through as given.
        String pkg = "ru.torteza.hardware.crd." + type.toLowerCase() + ".driver.Driver";
        try {
            Class<?> cl = Class.forName(pkg);
            RfidCardReaderDriver cr = (RfidCardReaderDriver) cl.getConstructor(SerialPort.class, CardReaderOptions.class, Logger.class).newInstance(port, options, log);
            return cr;
        } catch (ClassNotFoundException ex) {
            throw new CreatingException(ex);
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }
    
}
