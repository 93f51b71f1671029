/*
 * Registers the ccTalk coin acceptor with the cash-device framework: one shared description
 * identifies it, create builds the CctalkDevice driver and createSearchable supplies the port
 * probe.
 */
package ru.torteza.hardware.cvr.cctalk;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Factory extends CashProcessingDeviceFactory {

    /**
     * The searcher returns this same instance on a match, and its type goes into the CctalkDevice
     * id.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvr", "cctalk", "CCTALK");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator storage, Logger logger, CurrencyConfig cfg) {
        return new CctalkDevice(port, storage, logger);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new CctalkSearcher();
    }

}
