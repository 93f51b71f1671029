/*
 * Talks to a serial watchdog at 9600 baud with framed commands. Each public command picks a code
 * and data byte, and sendCommand frames them with a checksum, writes the frame, scans the reply
 * for its start byte, verifies its checksum and returns the bytes between the length and the
 * checksum. Every exchange is retried up to the attempts count. Callers open the port before a
 * command and close it afterwards; look does this itself for each parameter set.
 */
package ru.torteza.hardware.device.watchdog.torteza;

import i18n.LocalizedMessages;

import java.io.IOException;
import java.text.MessageFormat;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class TorteZaApi implements SerialDeviceApi {

	private SerialPort serialPort;

	private SerialParams[] serialParams;

	private int attempts = 3;

	private final static int MAX_LEN = 200;

	public TorteZaApi(SerialPort serialPort) {
		if (serialPort == null) {
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.serialPort = serialPort;
		this.serialPort.setTimeout(300);
		serialParams = new SerialParams[] { new SerialParams(9600,
				DataBits.Eight, StopBits.One, Parity.None) };
	}

	@Override
	public SerialParams[] getAvailableParameters() {
		return serialParams;
	}

	@Override
	public DeviceType look(boolean preferred) throws NoSuchDeviceException {

		if (preferred) {
			// This value stays after look returns, so later commands on this object also get only
			// two tries instead of three.
			attempts = 2;
			SerialParams[] availableParameters = getAvailableParameters();
			for (SerialParams params : availableParameters) {
				try {
					serialPort.putParams(params);
					open();
					getVersion();
					// Any exception, not only IOException, moves on to the next set. A version
					// reply yields null rather than a device type.
					return null;
				} catch (Exception e) {
					// try the next parameter set
				} finally {
					close();
				}
			}
		}
		throw new NoSuchDeviceException(MessageFormat.format(
				LocalizedMessages.log("hdw.scan.not-found"), serialPort.getName(),
				getDeviceType()));
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.TorteZa;
	}

	@Override
	public void open() throws IOException {
		serialPort.open();
		// Flow control is set after the port is open, on every open.
		serialPort.setFlow(Flow.None);
	}

	@Override
	public void close() {
		serialPort.close();
	}

	/**
	 * Получить версию watchdog
	 */
	public String getVersion() throws IOException {

		byte[] res = sendCommand((byte) 0x30, null);
		// Version bytes are printed as signed values, so 1 and 2 give "TorteZa 1.2".
		return "TorteZa " + res[0] + "." + res[1];
	}

	/**
	 * Принудительная перезагрузка модема
	 */
	public int resetModem() throws IOException {

		byte[] res = sendCommand((byte) 0x10, new byte[] { (byte) 10, });
		// The first reply byte is returned as a signed value, so 0xFF reads as -1; the other
		// command methods return the same way.
		return res[0];
	}

	/**
	 * Команда сброса
	 */
	public int reset() throws IOException {

		byte[] res = sendCommand((byte) 0x11, new byte[] { 10, });
		return res[0];
	}

	/**
	 * Принудительное отключение питания
	 */
	public int powerOff() throws IOException {

		byte[] res = sendCommand((byte) 0x12, new byte[] { 10, });
		return res[0];
	}

	/**
	 * Включается или отключается функция контроля питания
	 */
	public int setPowerControl(boolean enable) throws IOException {

		byte[] res;
		if (enable) {
			res = sendCommand((byte) 0x40, null);
		} else {
			res = sendCommand((byte) 0x41, null);
		}
		return res[0];
	}

	/**
	 * Запустить таймер watchdog
	 */
	public int startTimer() throws IOException {

		byte[] res = sendCommand((byte) 0x20, new byte[] { 60, });
		return res[0];
	}

	/**
	 * Останавливает таймер watchdog'a
	 */
	public int stopTimer() throws IOException {

		byte[] res = sendCommand((byte) 0x21, new byte[] { 60, });
		return res[0];
	}

	private byte[] sendCommand(byte command, byte[] data) throws IOException {
		IOException lastException = null;
		for (int a = 0; a < attempts; a++) {
			try {
				// Frame is 'x', length, command, data, checksum. The length byte counts what
				// follows it, so a command with one data byte gives 4 + 1 = 5 bytes and length 3.
				final int len = 4 + (data == null ? 0 : data.length);
				byte[] request = new byte[len];
				request[0] = (byte) 'x';
				request[1] = (byte) (len - 2);
				request[2] = command;
				int shift = 3;
				if (data != null) {
					for (int n = 0; n < data.length; n++) {
						request[shift++] = data[n];
					}
				}

				// The checksum is the byte sum, modulo 256, of all earlier bytes. For getVersion,
				// 0x78 + 0x02 + 0x30 = 0xAA, giving the frame 78 02 30 AA.
				byte crc = 0;
				for (int i = 0; i < request.length - 1; i++) {
					crc += request[i];
				}
				request[shift] = crc;
				serialPort.write(request);
				// ======== прочитать заголовок =======
				int scanned = 0;
				int bt = 0;
				do {
					bt = serialPort.readByte();
					// Bytes before the start byte are skipped, but more than 200 reads without
					// finding one fail this attempt.
					if (++scanned > MAX_LEN) {
						throw new IOException("Start byte not found");
					}
				} while (bt != 'x');
				bt = serialPort.readByte();// длина
				// The reply length counts the bytes after it, checksum included, so the payload
				// returned is one byte shorter: a length of 3 yields 2 payload bytes.
				byte[] responce = new byte[bt + 2];
				responce[0] = (byte) 'x';
				responce[1] = (byte) bt;
				// ======== прочитать остальное =========
				byte[] oth = serialPort.read(bt);
				System.arraycopy(oth, 0, responce, 2, oth.length);
				// ======== раскодировать =========
				// вычислить контрольную сумму
				crc = 0;
				for (int k = 0; k < responce.length - 1; k++) {
					crc += responce[k];
				}
				if (crc != responce[responce.length - 1]) {
					throw new IOException("CRC failed");
				}
				byte[] result = new byte[responce.length - 3];
				for (int m = 0; m < responce.length - 3; m++) {
					result[m] = responce[m + 2];
				}
				return result;
			} catch (IOException ex) {
				// An IOException from writing, from reading or from the checksum triggers another
				// attempt. After the last attempt, the last exception becomes the cause of the
				// error thrown.
				lastException = ex;
			}
		}
		throw new IOException("I/O error", lastException);
	}
}
