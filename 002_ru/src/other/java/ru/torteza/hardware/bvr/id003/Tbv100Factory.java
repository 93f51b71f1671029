/*
 * Supplies the bill validator's device description and creates its driver on a given serial port;
 * ExtParams is not used, and no searchable is provided.
 */
package ru.torteza.hardware.bvr.id003;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public class Tbv100Factory extends CashProcessingDeviceFactory {

    /**
     * Its type also builds the driver's device id.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "tbv100", "JCM TBV-100-FSH");

    @Override
    protected CashProcessingDeviceDriver create(SerialPort port, Serializator szt, Logger log, ExtParams params) {
        return new Tbv100Driver(port, szt, log);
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
