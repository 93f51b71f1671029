/*
 * Registers the ID003 driver with the cash-processing device framework. It supplies its
 * description, an Id003Device built on the serial port with the configured currency, and an
 * Id003Search for device lookup.
 */
package ru.torteza.hardware.bvr.id003;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Id003Factory extends CashProcessingDeviceFactory{
    
    public static final DeviceDescription DESCRIPTION=new DeviceDescription("bvr", "id003", "ID003", "Driver for cash acceptors with ID003");

    @Override
    protected DeviceComponents create(SerialPort port, Serializator szt, Logger log, CurrencyConfig params) {
        return new Id003Device(port, params.getCurrency(), szt, log);
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new Id003Search();
    }
    
}
