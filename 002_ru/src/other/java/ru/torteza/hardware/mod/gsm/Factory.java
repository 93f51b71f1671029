/*
 * Plugs the generic GSM modem into device lookup: it publishes one shared description, makes a new
 * Driver for each create call and a new Searchable for port probing.
 */
package ru.torteza.hardware.mod.gsm;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.modem.ModOptions;
import ru.torteza.hdw.dev.modem.ModemDeviceFactory;
import ru.torteza.io.serial.SerialPort;

public class Factory implements ModemDeviceFactory {

    /**
     * Driver.init reads its type for the DeviceInfo it builds.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("mod", "gsm", "GENERIC MODEM");

    @Override
    public ru.torteza.hdw.dev.modem.Modem create(SerialPort port, ModOptions options, Logger log) {
        return new Driver(port, options, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new Searchable();
    }

}
