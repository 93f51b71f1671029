/*
 * Supplies the MEI SC / SC Advance bill acceptor driver to the cash processing device framework:
 * its description, its device components and its port search.
 */
package ru.torteza.hardware.bvr.ebds;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {
    /**
     * A shared static description that getDeviceDescription returns each time.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "ebds", "MEI", "Driver for MEI SC / SC Advance");

    /**
     * The currency configuration is ignored; the device gets only the port, the serializer and the
     * logger.
     */
    @Override
    protected DeviceComponents create(SerialPort port, Serializator    szt, Logger log, CashProcessingDeviceFactory.CurrencyConfig params) {
        return new EbdsDevice(port, szt, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    /**
     * Returns a new search object on every call.
     */
    @Override
    public Searchable createSearchable() {
        return new EbdsSearch();
    }
}
