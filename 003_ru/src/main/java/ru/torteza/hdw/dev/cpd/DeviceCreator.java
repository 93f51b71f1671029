/*
 * Creates device components by finding a CashProcessingDeviceFactory through HardwareLookup for a
 * device class, "bvr" or "cvr", plus a type. It then calls one of the factory's two create forms.
 * Each bvr and cvr method comes in two forms: one takes a counter directory and leaves opening the
 * counter files to the factory, and one takes an existing Serializator.
 */
package ru.torteza.hdw.dev.cpd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cpd.cashcode.CashCodeDevice;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.DurableSerializator;
import ru.torteza.storage.io.FileSet;
import ru.torteza.storage.io.PathLockException;
import ru.torteza.storage.io.Serializator;
import ru.torteza.storage.io.WrongPathException;

public final class DeviceCreator {

	private static DeviceComponents createBvrDevice(String type, SerialPort port, String currency,
			String counterDir, Logger log) throws CreatingException
	{
		return lookupFactory("bvr", type).create(port, currency, counterDir, log);
	}

	private static DeviceComponents createBvrDevice(String type, SerialPort port, String currency,
			Serializator szt, Logger log) throws CreatingException {
		return lookupFactory("bvr", type).create(port, currency, szt, log);
	}

	private static DeviceComponents createCvrDevice(String type, SerialPort port, String currency,
			String counterDir, Logger log) throws CreatingException {
		return lookupFactory("cvr", type).create(port, currency, counterDir, log);
	}

	private static DeviceComponents createCvrDevice(String type, SerialPort port, String currency,
			Serializator szt, Logger log) throws CreatingException {
		return lookupFactory("cvr", type).create(port, currency, szt, log);
	}

	/**
	 * Unlike the other methods, this one builds a CashCodeDevice directly, without a lookup. It
	 * stores its counters in files named "cvr.0{0}" under counterDir, and path and lock errors
	 * become CreatingException.
	 */
	private static CashCodeDevice createCvrFactory(String counterDir, Logger log)
			throws CreatingException {
		try {
			return new CashCodeDevice(new DurableSerializator(
					new FileSet(counterDir, "cvr.0{0}")), log);
		} catch (PathLockException | WrongPathException ex) {
			throw new CreatingException(ex);
		}
	}

	private static CashProcessingDeviceFactory lookupFactory(String deviceClass, String type)
			throws CreatingException {
		CashProcessingDeviceFactory factory;
		// A null from the lookup means no factory matches that class and type, so creation fails
		// with a message naming both.
		if ((factory = HardwareLookup.lookupCpd(deviceClass, type)) == null) {
			throw new CreatingException("Factory for class='" + deviceClass + "' and type='" + type
					+ "' is not found");
		}
		return factory;
	}
}
