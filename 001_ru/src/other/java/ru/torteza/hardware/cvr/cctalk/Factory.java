/*
 * Registers the ccTalk coin validator under the cvr category. Each create call builds a new
 * CctalkCoinValidator on the given port, storage and logger, ignoring the device key, and search
 * uses CctalkSearcher.
 */
package ru.torteza.hardware.cvr.cctalk;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cpd.CashInDriver;
import ru.torteza.hdw.dev.cpd.CashProcessingDeviceFactory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Storage;

public class Factory extends CashProcessingDeviceFactory{

	public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvr", "cctalk", "CCTALK");

	@Override
	protected CashInDriver create(SerialPort port, Storage storage, Logger logger, DeviceKey deviceKey) {
		return new CctalkCoinValidator(port, storage, logger);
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
