/*
 * Probes a serial port for a Metrologic scanner by trying serial settings in turn, sending a fixed
 * command frame and accepting a one-byte reply. paramTable splits the settings into a fast set,
 * used when detectType gets true, and a slower set used when it gets false; getSerialParams
 * returns both joined. The port is closed after every attempt.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

public final class MetrologicDetector implements SerialDevice {

	private final SerialPort port;
	private final Map<Boolean, SerialParams[]> paramTable;
	private final Logger logger;

	public MetrologicDetector(SerialPort port) {
		this.port = port;
		this.paramTable = new HashMap<>();
		// Fast detection tries 9600 baud only; the full search tries 4800, 19200, 57600 and 38400,
		// in that order, and not 9600.
		paramTable.put(true, new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) });
		paramTable.put(false, new SerialParams[] { new SerialParams(4800, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None), new SerialParams(57600, DataBits.Eight,
				StopBits.One, Parity.None), new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None) });
		logger = Logger.getLogger("barcode");
		// log4j keeps one logger per name, so this stops parent appenders for every user of the
		// "barcode" logger.
		logger.setAdditivity(false);
	}

	@Override
	public final SerialParams[] getSerialParams() {
		return ArrayConcat.concatenate(paramTable.get(true), paramTable.get(false));
	}

	@Override
	public final DeviceType detectType(boolean fast) throws NoSuchDeviceException {
		for (SerialParams params : paramTable.get(fast)) {
			try {
				logger.info(port.getName() + " search metrologic scanner: " + params);
				port.putParams(params);
				port.open();
				port.write((byte) 0x02, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x03);
				// ответ ACK (0x06) или NAK (0x15) без лишних байтов означает, что сканер найден
				int res;
				// Extra bytes after the reply reject the match, so a device that sends more than
				// one byte is not taken for this scanner.
				if ((((res = port.readByte()) == 0x06) || (res == 0x15)) && port.avaliable() == 0) {
					port.write((byte) 0x02, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x39, (byte) 0x03);
					return getType();
				}
			} catch (Exception ignored) {
				// Any failure, such as a read error, is logged and the next setting is tried.
				logger.error(port.getName() + " Not found");
			} finally {
				// This also runs on a successful return, so the caller must open the port again
				// after a match.
				port.close();
			}
		}
		throw new NoSuchDeviceException("Device on port " + port.getName() + " is not " + getType());
	}

	@Override
	public final DeviceType getType() {
		return DeviceType.MetrologicScanner;
	}

	@Override
	public final void open() throws IOException {
		port.open();
	}

	@Override
	public final void close() {
		port.close();
	}
}
