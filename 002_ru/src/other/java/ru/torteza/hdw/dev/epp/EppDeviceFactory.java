/*
 * Contract for one pin pad model's plug-in: EppFactory finds implementations through
 * ServiceLoader, picks one whose device description matches the requested type, and calls these
 * methods to build the driver, descriptor and key-loading helpers for a given serial port.
 */
package ru.torteza.hdw.dev.epp;

import java.util.Locale;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.epp.init.ChangeKeyRunnable;
import ru.torteza.hdw.dev.epp.init.Initializator;
import ru.torteza.hdw.dev.epp.init.InstallRunnable;
import ru.torteza.io.serial.SerialPort;

public interface EppDeviceFactory extends DeviceFactory {

    public EppDescriptor getDescriptor();

    public ChangeKeyRunnable createChangeKeyRunnable(SerialPort port, Logger log) throws CreatingException;
    
    public InstallRunnable createInstallRunnable(SerialPort port, Logger log) throws CreatingException;
    
    public Initializator createInitializator(SerialPort port, UIDStore store, Locale locale, Logger log) throws CreatingException;

    public EppDriver createDriver(SerialPort port, UIDStore store, EppOptions eppOptions, Logger log) throws CreatingException;

}
