package ru.torteza.hardware.epp.stubconsole;

import ru.torteza.hardware.epp.stubconsole.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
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
    protected EppDriver newDriver(SerialPort port, UidStore uidStore, EppOptions2 options,
            org.apache.log4j.Logger log) throws Exception {
        return new Driver(port, uidStore, options, log);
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
