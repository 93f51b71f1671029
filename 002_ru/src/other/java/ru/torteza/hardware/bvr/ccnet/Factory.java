/*
 * Registers the CCNET acceptor driver. It builds one Driver per serial line and hands out a
 * Searchable for port probing, with both sharing the single DESCRIPTION.
 */
package ru.torteza.hardware.bvr.ccnet;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {

    /**
     * This one instance is also used to type the Driver's DeviceId and is what Searchable returns
     * when a port answers.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "ccnet", "CCNET", "Driver for CashCode cash acceptors");

    @Override
    protected CashProcessingDeviceDriver create(SerialPort line, Serializator srz,Logger log, ExtParams params) {
        Driver driver = new Driver(line, srz,log);
        return driver;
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
