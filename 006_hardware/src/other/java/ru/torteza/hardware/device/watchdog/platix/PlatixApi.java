/*
 * Builds command frames for a 115200-baud serial device and logs the reply. Detection never
 * succeeds, because look throws on every call. The only public command, getVersion, sends code
 * 0x11 and discards whatever comes back.
 */
package ru.torteza.hardware.device.watchdog.platix;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class PlatixApi implements SerialDeviceApi {

	private SerialPort serialPort;

	private SerialParams[] serialParams;

	private final Logger log;

	public PlatixApi(SerialPort serialPort) {
		if (serialPort == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		log = Logger.getLogger("watchdog");
		this.serialPort = serialPort;
		// The read timeout is set on the port once, when this object is built, not on each open.
		this.serialPort.setTimeout(300);
		serialParams = new SerialParams[] { new SerialParams(115200,
				DataBits.Eight, StopBits.One, Parity.None) };
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return serialParams;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {
		throw new NoSuchDeviceException("Устройство на порте "
				+ serialPort.getName() + " не является "
				+ getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.Platix;
	}

	@Override
	public void open() throws IOException {
		serialPort.open();
	}

	@Override
	public void close() {
		serialPort.close();
	}

	/**
	 * Запрос версии устройства
	 */
	public void getVersion() throws IOException {

		sendCommand(0x11, null);
	}

	private void sendCommand(int cmd, byte[] data) throws IOException {
		// Frame is start byte 0xC0, total frame length, command, data, then a checksum equal to
		// the byte sum, modulo 256, of everything before it. For getVersion this gives C0 04 11 D5
		// (0xC0 + 0x04 + 0x11 = 0xD5). The length is cast to a byte, so it wraps for frames over
		// 255 bytes.
		byte[] request = new byte[4 + (data != null ? data.length : 0)];
		request[0] = (byte) 0xC0;
		request[1] = (byte) request.length;
		request[2] = (byte) cmd;
		if (data != null) {
			System.arraycopy(data, 0, request, 3, data.length);
		}
		byte crc = 0;
		for (int i = 0; i < request.length - 1; i++) {
			crc += request[i];
		}
		request[request.length - 1] = crc;
		log.debug(">>" + ByteUtils.toString(request));
		serialPort.write(request);
		// The reply is only written to the debug log, with the same >> prefix as the request; it
		// is neither checked nor returned.
		byte[] responce = serialPort.tryRead();
		log.debug(">>" + ByteUtils.toString(responce));

	}
}
