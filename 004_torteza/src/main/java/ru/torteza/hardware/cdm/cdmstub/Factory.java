package ru.torteza.hardware.cdm.cdmstub;

import org.slf4j.Logger;

import ru.torteza.hardware.cdm.cdmstub.driver.Driver;
import ru.torteza.hardware.cdm.cdmstub.search.Searchable;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.cashdisp.AbstractCashDispenserDeviceFactory;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDescriptor;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDevice;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

/**
 * Creates the dispenser stand-in of class cdm and type cdmstub. Its boxes are those of the stub's
 * settings: 2 boxes of 2000, a reject box of 0 and at most 40 a box in one dispense.
 */
public class Factory extends AbstractCashDispenserDeviceFactory {
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("cdm", "cdmstub", "CDMSTUB");
    private static final CashDispenserDescriptor DESCRIPTOR = new CashDispenserDescriptor(2000, 0, 2, 40);

    @Override
    public CashDispenserDevice create(SerialPort port, Serializator szt, Logger log) {
        return new Driver(DESCRIPTION.getType(), port, szt, DESCRIPTOR, log);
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
