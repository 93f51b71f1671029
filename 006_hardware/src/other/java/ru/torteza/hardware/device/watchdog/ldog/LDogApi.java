/*
 * Drives a serial watchdog at 9600 baud, 8 data bits, one stop bit, no parity, through a connector
 * that turns a command code into reply bytes. Detection opens the port, sends three 0x0d bytes,
 * asks for the ID and closes the port again. The other commands expect the caller to have called
 * open() first and to call close() afterwards. Multi-byte values travel low byte first in both
 * directions.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class LDogApi implements SerialDeviceApi {
	private final SerialPort port;
	private final LDogConnector connector;
	private final SerialParams[] params;

	public LDogApi(SerialPort port) {
		this.port = port;
		this.connector = new LDogConnector(port);
		params = new SerialParams[] { new SerialParams(9600, DataBits.Eight,
				StopBits.One, Parity.None) };
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return params;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {

		// Only a preferred probe touches the port; otherwise the method goes straight to the
		// exception. A reply to the ID request counts as success and yields null rather than a
		// device type. An IOException moves on to the next parameter set, and the finally block
		// closes the port after every try, success included.
		if (preferred) {
			for (SerialParams sp : params) {
				try {
					port.putParams(sp);
					port.open();
					port.write(new byte[] { 0x0d, 0x0d, 0x0d });
					getId();
					return null;
				} catch (IOException e) {
					// try the next parameter set
				} finally {
					port.close();
				}
			}
		}
		throw new NoSuchDeviceException("Устройво на порту "
				+ port.getName() + " не является " + getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.LDog;
	}

	/**
	 * Подключиться к порту устройства
	 */
	@Override
	public void open() throws IOException {
		port.open();
	}

	@Override
	public void close() {
		port.close();
	}

	/**
	 * Запрос идентификатора устройства
	 */
	public int getId() throws IOException {
		byte[] data = connector.sendCommand(0x11, null);
		// Joins four reply bytes low byte first, e.g. 01 02 00 00 gives 0x0201 = 513.
		return (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24);
	}

	/**
	 * Принудительная перезагрузка модема
	 */
	public boolean resetModem() throws IOException {
		byte[] data = connector.sendCommand(0x01, null);
		// True only when the first reply byte is 0x50; resetPc, startTimer and setTimeouts use the
		// same check.
		return (data[0] & 0xff) == 0x50;
	}

	/**
	 * Принудительная перезагрузка компьютера
	 */
	public boolean resetPc() throws IOException {
		byte[] data = connector.sendCommand(0x00, null);
		return (data[0] & 0xff) == 0x50;
	}

	/**
	 * Запустить таймер
	 */
	public boolean startTimer() throws IOException {
		byte[] data = connector.sendCommand(0x03, null);
		return (data[0] & 0xff) == 0x50;
	}

	/**
	 * Получить текущие таймауты
	 */
	public LDogTimeouts getTimeouts() throws IOException {
		byte[] data = connector.sendCommand(0x04, null);
		LDogTimeouts ldt = new LDogTimeouts();
		// Each timeout is a 16-bit pair, low byte first, e.g. 2C 01 gives 300.
		ldt.setStartTimeout((data[0] & 0xff) + ((data[1] & 0xff) << 8));
		ldt.setPingTimeout((data[2] & 0xff) + ((data[3] & 0xff) << 8));
		ldt.setResetPcTimeout((data[4] & 0xff) + ((data[5] & 0xff) << 8));
		ldt.setResetModemTimeout((data[6] & 0xff) + ((data[7] & 0xff) << 8));
		return ldt;
	}

	/**
	 * Установить таймауты
	 * 
	 * @param ldt
	 *            таймауты
	 */
	public boolean setTimeouts(LDogTimeouts ldt) throws IOException {
		byte[] timeouts = new byte[8];
		// Only the low 16 bits of each timeout are sent, low byte at the even index: 300 (0x012C)
		// becomes 0x2C, 0x01, while 70000 would go out as 4464.
		timeouts[1] = (byte) ((ldt.getStartTimeout() & 0xff00) >> 8);
		timeouts[0] = (byte) ((ldt.getStartTimeout() & 0x00ff));

		timeouts[3] = (byte) ((ldt.getPingTimeout() & 0xff00) >> 8);
		timeouts[2] = (byte) ((ldt.getPingTimeout() & 0x00ff));

		timeouts[5] = (byte) ((ldt.getResetPcTimeout() & 0xff00) >> 8);
		timeouts[4] = (byte) ((ldt.getResetPcTimeout() & 0x00ff));

		timeouts[7] = (byte) ((ldt.getResetModemTimeout() & 0xff00) >> 8);
		timeouts[6] = (byte) ((ldt.getResetModemTimeout() & 0x00ff));

		byte[] data = connector.sendCommand(0x05, timeouts);
		return (data[0] & 0xff) == 0x50;
	}

}
