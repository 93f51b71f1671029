/*
 * Probes a serial port for a CCNET device. detect initializes the commands, opens the port and
 * sends one poll. It returns the shared device description if the poll gets through and turns any
 * IOException into NotFoundException, closing the port in finally. getParams offers the default
 * port settings at priority 0, a single 19200 baud 8N1 setting at priority 1, and none after that.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

final class CcnetSearcher extends SearcherBase {
	public CcnetSearcher() {
		super(45);
	}

	@Override
	protected final DeviceDescription detect(SerialPort port)
			throws NotFoundException {
		CcnetCommands api;
		(api = new CcnetCommands(port, logger)).initialize();
		try {
			api.open();
			api.poll();
			return Factory.DESCRIPTION;
		} catch (IOException ex) {
			throw new NotFoundException("Not found", ex);
		} finally {
			api.close();
		}
	}

	@Override
	public final SerialParams[] getParams(int priority) {
		switch (priority) {
		case 0:
			return DEFAULT_PORTS;
		case 1:
			return new SerialParams[] { new SerialParams(19200, DataBits.Eight,
					StopBits.One, Parity.None) };
		default:
			return EMPTY_PORTS;
		}
	}

	@Override
	public final boolean canHandle(SerialPort port) {
		return isPortAllowed(port, 1);
	}
}
