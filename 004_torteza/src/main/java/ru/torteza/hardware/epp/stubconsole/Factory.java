package ru.torteza.hardware.epp.stubconsole;

import org.slf4j.Logger;

import ru.torteza.hardware.epp.stubconsole.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.UidStore;
import ru.torteza.io.serial.SerialPort;

/**
 * Builds the PIN pad stand-in of type stubconsole, whose keys are read from standard input. It
 * shares the key file and the init tasks of type stub, and is configured by hand, so it has no
 * searchable.
 */
public class Factory extends ru.torteza.hardware.epp.stub.Factory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("epp", "stubconsole", "STUB CONSOLE");

    @Override
    public EppDriver createDriver(SerialPort port, UidStore uidStore, EppOptions2 options, Logger log)
            throws CreatingException {
        try {
            return new Driver(port, uidStore, options, log4j(log));
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return null;
    }
}
