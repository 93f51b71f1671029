/*
 * Checks whether a proximity reader answers on a serial port, and opens or closes that port for
 * callers. Baud rates form a preferred group and a fallback group. detectType tries one group,
 * sending a status query through ProximityProtocol at each rate, and getSerialParams lists both
 * groups with the preferred one first. The reader and its protocol share one SerialPort.
 */
package ru.torteza.hardware.device.microem.proximity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

public final class MicroemProximityReader implements SerialDevice {

	private final SerialPort serialPort;
	private final ProximityProtocol protocol;
	/**
	 * TRUE maps to the preferred settings and FALSE to the fallbacks; detectType indexes this map
	 * by its boolean argument.
	 */
	private final Map<Boolean, SerialParams[]> paramsByPreference;

	public MicroemProximityReader(SerialPort serialPort) {
		this.serialPort = serialPort;
		this.protocol = new ProximityProtocol(serialPort);
		this.paramsByPreference = new HashMap<>();
		this.paramsByPreference.put(Boolean.TRUE, new SerialParams[] {
				new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
		});
		this.paramsByPreference.put(Boolean.FALSE, new SerialParams[] {
				new SerialParams(14400, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
				new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
		});
	}

	@Override
	public SerialParams[] getSerialParams() {
		// Yields 9600 first, then 14400, 19200, 38400 and 115200 baud, each with eight data bits,
		// one stop bit and no parity.
		return ArrayConcat.concatenate(new SerialParams[][] {
				paramsByPreference.get(Boolean.TRUE), paramsByPreference.get(Boolean.FALSE)
		});
	}

	private int readStatus(int count) throws IOException {
		// Returns the first reply byte as 0 to 255; an empty reply throws
		// ArrayIndexOutOfBoundsException, which detectType also treats as no device.
		return toUnsignedByte(protocol.sendCommand(0x05, new byte[] { 0x03 }, 1000));
	}

	private static int toUnsignedByte(byte[] result) {
		return result[0] & 0xFF;
	}

	@Override
	public DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
		for (SerialParams param : paramsByPreference.get(preferred)) {
			try {
				serialPort.putParams(param);
				serialPort.open();

				readStatus(3);
				return DeviceType.MicroemProximityReader;
			} catch (Exception e) {
				//ошибку не пишем
			} finally {
				// Runs after a successful probe too, so a detected port is left closed and must be
				// reopened through open.
				serialPort.close();
			}
		}

		throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + DeviceType.MicroemProximityReader);
	}

	@Override
	public DeviceType getType() {
		return DeviceType.MicroemProximityReader;
	}

	@Override
	public void open() throws IOException {
		serialPort.open();
	}

	@Override
	public void close() {
		serialPort.close();
	}
}
