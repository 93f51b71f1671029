/*
 * Plugs the driver into the cash-processing device framework. DESCRIPTION identifies the driver,
 * and Driver also uses its type in its DeviceId. create builds a Driver for the given port and
 * ignores ExtParams, and each createSearchable call returns a new Searchable.
 */
package ru.torteza.hardware.bvr.ebds;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "ebds", "MEI", "Driver for MEI SC / SC Advance");

    @Override
    protected CashProcessingDeviceDriver create(SerialPort port, Serializator szt, Logger log, ExtParams params) {
        return new Driver(port, szt, log);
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
