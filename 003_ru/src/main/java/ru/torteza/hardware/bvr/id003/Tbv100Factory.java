/*
 * Supplies a second device description in this package that builds an Id003Validator on a serial
 * port and offers no searcher.
 */
package ru.torteza.hardware.bvr.id003;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Tbv100Factory extends CashProcessingDeviceFactory
{

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr","tbv100", "JCM TBV-100-FSH");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator szt, Logger log, CurrencyConfig params) {
        return new Id003Validator(port, szt, log);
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
