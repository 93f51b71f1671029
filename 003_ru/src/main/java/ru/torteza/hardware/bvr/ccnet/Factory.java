/*
 * Registers the CCNET bill-acceptor driver. create builds a CcnetDevice from the port,
 * serializator and logger, and createSearchable supplies a CcnetSearcher for finding the device.
 */
package ru.torteza.hardware.bvr.ccnet;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "ccnet", "CCNET", "Driver for CashCode cash acceptors");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator srz, Logger log, CashProcessingDeviceFactory.CurrencyConfig params) {
        return new CcnetDevice(port, srz, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new CcnetSearcher();
    }
}
