/*
 * Builds a ccTalk device component from properties. It opens the serial port named by the port
 * property with fixed line settings, then wraps the port, the storage and a named logger in a
 * CctalkDevice. It also supplies a CctalkSearcher for device search and no port checker.
 */
package ru.torteza.hardware.cvr.cctalk;

import java.util.Properties;

import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.hdw.dev.cpd.ImplementationFactory;
import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;
import ru.torteza.storage.io.Serializator;

public class Factory2 implements ImplementationFactory {

	/**
	 * CctalkDevice takes its DeviceId type from Factory.DESCRIPTION, not from this
	 * description.
	 */
	public static final DeviceDescription DESCRIPTION = new DeviceDescription("bvr", "cctalk", "CCTALK");


	@Override
	public DeviceComponents create(final Properties p, Serializator storage) throws CreatingException {
		try {
			// Line settings are fixed at 9600 baud, eight data bits, one stop bit and no parity;
			// the port string comes only from the port property.
			SerialPort port = PortOpener.open(p.getProperty("port"), new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
			return new CctalkDevice(port, storage, LoggerFactory.getLogger("ru.torteza.hardware.cvr"));
		} catch (WrongPortFormatException e) {
			throw new CreatingException(e);
		}
	}

	@Override
	public DeviceDescription getDeviceDescription() {
		return DESCRIPTION;
	}

	@Override
	public Searchable createSearchable() {
		return new CctalkSearcher();
	}

	@Override
	public PortChecker createChecker(SerialPort port) {
		return null;
	}

}
