/*
 * Speaks a fixed-length binary command protocol to a serial watchdog or modem controller. exchange
 * frames each command with a trailing CRC-8, writes it, reads exactly the expected reply length
 * and verifies the reply's own CRC-8 before stripping it. Callers must open the port first and
 * close it afterwards. detectType counts the device as found as soon as a model query with the
 * single parameter set returns a valid checksum.
 */
package ru.torteza.hardware.device.watchdog.sapfir;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class SapfirProtocol implements SerialDevice
{
	private SerialPort port;
	private SerialParams[] params;

	public SapfirProtocol(SerialPort port)
	{
		if (port == null)
		{
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		// A reply has this long to arrive before port.read fails.
		this.port.setTimeout(1000);
		this.params = new SerialParams[] {new SerialParams(9600, DataBits.Eight, StopBits.One,
				Parity.None)};
	}

	public final String readModel() throws IOException
	{
		// Ten bytes are read and the checksum is dropped, so the model is a 9-byte string decoded
		// with the platform default charset.
		byte[] res = exchange(0x02, null, 10);
		return new String(res);
	}

	private void setRelayOn() throws IOException
	{
		exchange(0x20, new byte[] {0x01}, 3);
	}

	private void setRelayOff() throws IOException
	{
		exchange(0x20, new byte[] {0x00}, 3);
	}

	private void enableAlarm() throws IOException
	{
		exchange(0x27, new byte[] {0x01}, 3);
	}

	public final void reboot() throws IOException
	{
		exchange(0x28, new byte[] {0x01}, 3);
	}

	private void armAlarm() throws IOException
	{
		exchange(0x29, new byte[] {0x01}, 3);
	}

	public final String readVersion() throws IOException
	{
		return new String(exchange(0x11, null, 9));
	}

	private String readSerialNumber() throws IOException
	{
		return new String(exchange(0x31, null, 7));
	}

	public final String readFirmwareName() throws IOException
	{
		return new String(exchange(0x32, null, 6));
	}

	@Override
	public final SerialParams[] getSerialParams()
	{
		return params;
	}

	@Override
	public final DeviceType detectType(boolean loop) throws NoSuchDeviceException
	{
		if (loop)
		{
			for (SerialParams p : this.params)
			{
				try
				{
					port.putParams(p);
					open();
					// Success means a reply of the right length arrived with a matching CRC. The
					// model text itself is not checked.
					readModel();
				}
				catch (Exception e)
				{
					continue;
				}
				finally
				{
					close();
				}
				return DeviceType.Sapfir;
			}
		}
		throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является "
				+ DeviceType.Sapfir);
	}

	@Override
	public final DeviceType getType()
	{
		return DeviceType.Sapfir;
	}

	@Override
	public final void open() throws IOException
	{
		port.open();
		// Both modem control lines are driven low on every open, before any command is written.
		port.setRTS(false);
		port.setDTR(false);
	}

	@Override
	public final void close()
	{
		port.close();
	}

	// Последний байт запроса и ответа - контрольная сумма
	private byte[] exchange(int command, byte[] parm, int answerLen) throws IOException
	{
		// Layout: command byte, optional parameters, CRC slot. A command with no parameters is 2
		// bytes long, and one with one parameter is 3.
		byte[] request = new byte[2 + (parm == null ? 0 : parm.length)];
		request[0] = (byte) command;
		if (parm != null)
		{
			System.arraycopy(parm, 0, request, 1, parm.length);
		}
		// crc8 skips the last element, so the CRC slot, still 0 here, does not affect the result.
		// The same function can then check a received frame whose last byte is the CRC.
		request[request.length - 1] = crc8(request);
		port.write(request);
		// The read length is fixed per command and has to match what the device sends. Otherwise
		// the CRC is taken from the wrong byte and the exchange fails.
		byte[] responce = port.read(answerLen);
		if (responce[responce.length - 1] != crc8(responce))
		{
			throw new IOException("crc not correct");
		}
		byte[] result = new byte[responce.length - 1];
		System.arraycopy(responce, 0, result, 0, result.length);
		return result;
	}

	// CRC-8 по полиному x^8 + x^5 + x^4 + 1, последний байт массива не учитывается
	private static byte crc8(byte[] data)
	{
		int res = 0x00; // Начальное значение

		// The last byte is excluded, so an array of length 1 or less yields 0.
		for (int i = 0; i < data.length - 1; i++)
		{
			// A negative byte is sign-extended into d, but only the low 8 bits are shifted out, so
			// the result matches the unsigned byte.
			int temp, d = data[i];
			for (int j = 0; j < 8; j++)
			{
				temp = (res << 7) & 0xff; // Результат сдвига
				res = res >> 1;
				if (((temp >> 7) ^ (d & 0x01)) != 0) // Если текущий и сдвинутый разряды
														// исходных данных различны
				{
					// Bits are processed least significant first. After the right shift bit 7 is
					// clear, so the XOR already sets it, and the OR leaves the value unchanged.
					res ^= 0x8C; // Побитовое исключающее ИЛИ
					res |= 0x80; // Побитовое ИЛИ

				}
				d = d >> 1;
			}
		}
		// Worked example: for a request of command 0x02 with no parameters, the eight steps run 0,
		// 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC, so 0xBC is sent as the last byte.
		return (byte) res;
	}
}
