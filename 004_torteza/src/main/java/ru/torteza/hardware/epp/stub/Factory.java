package ru.torteza.hardware.epp.stub;

import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.hardware.epp.stub.driver.Driver;
import ru.torteza.hardware.epp.stub.init.ChangeKeyRunnable;
import ru.torteza.hardware.epp.stub.init.Initializator;
import ru.torteza.hardware.epp.stub.init.InstallRunnable;
import ru.torteza.hardware.epp.stub.search.Searchable;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.EppDescriptor;
import ru.torteza.hdw.dev.epp.EppDeviceFactory;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.UidStore;
import ru.torteza.hdw.dev.epp.init.InitCallback;
import ru.torteza.hdw.dev.epp.init.InitDevice;
import ru.torteza.hdw.dev.epp.init.InitTask;
import ru.torteza.io.serial.SerialPort;

/**
 * Builds the PIN pad stand-in of type stub, whose keys are pressed in the StubApp window; its keys
 * are kept in the file named by -Depp.stub.keys.path, which its init tasks write too.
 */
public class Factory implements EppDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("epp", "stub", "STUB");

    /** PIN entry (0x01) and MAC (0x02); no watchdog and no reinstall key. */
    private static final EppDescriptor DESCRIPTOR = new EppDescriptor(0x01 | 0x02, 0, 0, null, 0);

    @Override
    public EppDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public InitTask createChangeKeyRunnable(SerialPort port, Logger log) throws CreatingException {
        return new ChangeKeyRunnable(port, log4j(log));
    }

    @Override
    public InitCallback createInstallRunnable(SerialPort port, Logger log) throws CreatingException {
        return new InstallRunnable(port, log4j(log));
    }

    @Override
    public InitDevice createInitializator(SerialPort port, UidStore uidStore, Locale locale, Logger log)
            throws CreatingException {
        return new Initializator(port, uidStore, locale, log4j(log));
    }

    @Override
    public EppDriver createDriver(SerialPort port, UidStore uidStore, EppOptions2 options, Logger log)
            throws CreatingException {
        try {
            return newDriver(port, uidStore, options, log4j(log));
        } catch (Exception ex) {
            throw new CreatingException(ex);
        }
    }

    /** The driver of this factory's type. */
    protected EppDriver newDriver(SerialPort port, UidStore uidStore, EppOptions2 options,
            org.apache.log4j.Logger log) throws Exception {
        return new Driver(port, uidStore, options, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public ru.torteza.hardware.search.Searchable createSearchable() {
        return new Searchable();
    }

    /** The stand-ins log through log4j under the name of the logger they are given. */
    protected static org.apache.log4j.Logger log4j(Logger log) {
        return org.apache.log4j.Logger.getLogger(log.getName());
    }
}
