package ru.torteza.hardware.bvr.smpt;

import org.slf4j.Logger;

import ru.torteza.hardware.bvr.smpt.driver.Driver;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Creates ITL SMART Payout drivers (type smpt). The SSP searchable reports this type when the unit
 * answers as a SMART Payout, so this factory has no searchable of its own.
 */
public class Factory extends CashProcessingDeviceFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "smpt", "SMPT");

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
