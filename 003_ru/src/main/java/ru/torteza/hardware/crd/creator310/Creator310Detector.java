/*
 * Identifies the reader on a serial port by opening a CardCommands client there and reading the
 * model name; a successful read returns Factory.DESCRIPTION and keeps the name as the identity.
 * The client is closed whether the probe succeeds or fails. Port settings are offered per priority
 * level, and canHandle delegates to isPortAllowed with 1.
 */
package ru.torteza.hardware.crd.creator310;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/*
 * для определения Creator 310 достаточно прочитать серийный номер устройства
 */
final class Creator310Detector extends SearcherBase {

	// серийный номер найденного устройства
	private String serial;

	/**
	 * Создает клиент для определения уствойства
	 *
	 * @param port
	 *            проверяемый порт
	 */
	@Override
	protected DeviceDescription detect(SerialPort port) throws NotFoundException {
		CardCommands api =
				new CardCommands(port, logger);
		// One write attempt, one read attempt and a 100 ms default timeout keep each probe of a
		// silent port short.
		api.getTransport().setWriteAttempts(1);
		api.getTransport().setReadAttempts(1);
		api.getTransport().setDefaultTimeout(100);
		try {
			api.open();
			serial = api.getModelName();
			return Factory.DESCRIPTION;
		} catch (IOException ex) {
			// Any I/O failure during open or the name read is reported as NotFoundException.
			throw new NotFoundException("Not found", ex);
		} finally {
			api.close();
		}
	}

	@Override
	public SerialParams[] getParams(int priority) {
		// Priority 0 offers 9600 baud, 1 offers 19200 and 38400, and 2 offers 4800, each with 8
		// data bits, one stop bit and no parity; any other value returns EMPTY_PORTS.
		switch (priority) {
		case 0:
			return new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };

		case 1:
			return new SerialParams[] {
					new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
					new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)
			};
		case 2:
			return new SerialParams[] { new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None) };
		}
		return EMPTY_PORTS;
	}

	@Override
	public int getPriority() {
		return 50;
	}

	@Override
	public boolean canHandle(SerialPort port) {
		return isPortAllowed(port, 1);
	}

	@Override
	public String getIdentity() {
		// Null until detect succeeds, then the model name from the last successful probe.
		return serial;
	}
}
