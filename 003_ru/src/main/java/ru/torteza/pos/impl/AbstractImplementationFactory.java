/*
 * Helpers for factories that turn a Properties configuration into driver inputs: POS settings with
 * defaults, a serial port whose parameters are filled in as far as the keys allow, and a storage
 * directory made ready on disk. Each helper reads only its own keys. Missing or malformed serial
 * values raise PosCreatingException.
 */
package ru.torteza.pos.impl;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.pos.ImplementationFactory;
import ru.torteza.pos.PosCreatingException;
import ru.torteza.pos.PosProperties;

public abstract class AbstractImplementationFactory implements ImplementationFactory {

    private final Logger log = LoggerFactory.getLogger(AbstractImplementationFactory.class);

    protected PosProperties getPosProperties(Properties props) throws PosCreatingException {
        // Missing keys fall back to model "generic", both contact flags true and close-day time
        // 2200 (22:00); a non-numeric time throws NumberFormatException, which this method does
        // not wrap.
        return new PosProperties(
                props.getProperty("model", "generic"),
                Boolean.parseBoolean(props.getProperty("contact", "true")),
                Boolean.parseBoolean(props.getProperty("contactless", "true")),
                Integer.parseInt(props.getProperty("close-day.time", "2200")));
    }

    protected SerialPort getSerialPort(Properties props) throws PosCreatingException {
        try {
            String name;
            // A blank name counts as missing, the same as an absent key.
            if ((name = props.getProperty("port.name")) == null || name.trim().isEmpty()) {
                throw new PosCreatingException("Port name is required");
            }

            String speedStr;
            if ((speedStr = props.getProperty("port.speed")) == null || speedStr.trim().isEmpty()) {
                // With only a name, the port keeps its default parameters.
                return new SerialPort(name);
            }

            int speed = Integer.parseInt(props.getProperty("port.speed"));

            String dataBitsStr;
            if ((dataBitsStr = props.getProperty("port.data.bits")) == null || dataBitsStr.trim().isEmpty()) {
                // Speed without data bits gives speed-only parameters; once data bits are present,
                // stop bits and parity are read as well.
                return new SerialPort(name, new SerialParams(speed));
            }

            DataBits dataBits = DataBits.value(dataBitsStr);
            StopBits stopBits = StopBits.value(props.getProperty("port.stop.bits"));

            String parityStr = props.getProperty("port.parity");
            Parity parity = null;
            // Parity must equal an enum constant name exactly, case included; an absent key or no
            // match leaves null and fails below.
            for (Parity p : Parity.values()) {
                if (p.name().equals(parityStr)) {
                    parity = p;
                }
            }

            if (parity == null) {
                throw new PosCreatingException("Port parity is required");
            }

            return new SerialPort(name, new SerialParams(speed, dataBits, stopBits, parity));
        } catch (NumberFormatException e) {
            // A non-numeric speed is rethrown as PosCreatingException, so callers of this method
            // see one exception type.
            throw new PosCreatingException(e);
        }
    }

    /**
     * Returns true when the path ends up as a directory, either created now or already present as
     * one; an existing regular file gives false.
     */
    protected boolean prepareStorage(File storage) {

        if (!storage.exists()) {

            // mkdirs also creates missing parent directories; on failure the absolute path is
            // logged.
            if (!storage.mkdirs()) {
                log.error("Can't create {}", storage.getAbsolutePath());
                return false;
            }

            return true;
        }

        return storage.isDirectory();
    }
}
