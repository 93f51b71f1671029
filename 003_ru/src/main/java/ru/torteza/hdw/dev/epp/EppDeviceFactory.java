/*
 * Plug-in contract for one pin-pad model, found by EppDeviceRegistry through ServiceLoader and
 * matched by its device description type. It reports an EppDescriptor and builds, for a serial
 * port and logger, the key-change task, install callback, initializator and driver, each failing
 * with CreatingException.
 */
package ru.torteza.hdw.dev.epp;

import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.init.InitCallback;
import ru.torteza.hdw.dev.epp.init.InitDevice;
import ru.torteza.hdw.dev.epp.init.InitTask;
import ru.torteza.io.serial.SerialPort;

public interface EppDeviceFactory extends DeviceFactory {

    public EppDescriptor getDescriptor();

    public InitTask createChangeKeyRunnable(SerialPort port, Logger log)
            throws CreatingException;

    public InitCallback createInstallRunnable(SerialPort port, Logger log)
            throws CreatingException;

    public InitDevice createInitializator(SerialPort port, UidStore uidStore, Locale locale, Logger log)
            throws CreatingException;

    public EppDriver createDriver(SerialPort port, UidStore uidStore, EppOptions2 options, Logger log)
            throws CreatingException;
}
