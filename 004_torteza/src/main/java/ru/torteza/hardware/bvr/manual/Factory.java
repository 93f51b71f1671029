package ru.torteza.hardware.bvr.manual;

import org.slf4j.Logger;

import ru.torteza.hardware.bvr.manual.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Creates the hand-driven bill acceptor stand-in of type manual (notes come through its manual
 * control). It is configured by hand, so it has no searchable.
 */
public class Factory extends CashProcessingDeviceFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "manual", "MANUAL");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator szt, Logger log, CashProcessingDeviceFactory.CurrencyConfig params) {
        return ru.torteza.hardware.bvr.ssp.Factory.components(new Driver(DESCRIPTION.getType(), port,
                new BvrOptions(null), params.getCurrency(), org.apache.log4j.Logger.getLogger(log.getName())));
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
