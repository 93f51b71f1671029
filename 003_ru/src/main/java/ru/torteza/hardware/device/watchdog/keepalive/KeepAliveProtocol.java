/*
 * Drives an external serial watchdog timer through framed request/response commands; every public
 * command method goes through transact, which builds the frame, writes it, scans for the reply's
 * start byte, checks the byte-sum checksum and returns only the payload. Callers must call open
 * before any command and close afterwards, as detectType does for each parameter set. The retry
 * count is instance state shared by every command, and detectType changes it.
 */
package ru.torteza.hardware.device.watchdog.keepalive;

import i18n.LocalizedMessages;

import java.io.IOException;
import java.text.MessageFormat;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * Протокол для связи с внешним таймером WatchDog
 */
public final class KeepAliveProtocol implements SerialDevice
{
	private SerialPort port;
	private SerialParams[] params;
	/**
	 * Number of full write-and-read attempts transact makes per command. It starts at 3, and once
	 * detectType runs with loop set it becomes 2 for every later command on this instance.
	 */
	private int retryCount = 3;

	// Сколько байтов можно прочитать в поисках стартового байта
	private static final int START_BYTE_SCAN_LIMIT = 200;

	public KeepAliveProtocol(SerialPort port)
	{
		if (port == null)
		{
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
		// Reads are bounded by this timeout, so a silent device fails each transact attempt rather
		// than blocking on readByte or read.
		this.port.setTimeout(300);
		this.params = new SerialParams[] {new SerialParams(9600, DataBits.Eight, StopBits.One,
				Parity.None)};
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
			// Fewer retries shorten the scan: with one parameter set and a silent device,
			// detection makes 2 attempts instead of 3.
			retryCount = 2;
			for (SerialParams p : this.params)
			{
				try
				{
					port.putParams(p);
					open();
					// Any failure, including an IOException that transact raises after its last
					// retry, moves on to the next parameter set. The finally block closes the port
					// on both paths.
					readVersion();
				}
				catch (Exception e)
				{
					continue;
				}
				finally
				{
					close();
				}
				return null;
			}
		}
		// Reached when loop is false or when every parameter set failed.
		throw new NoSuchDeviceException(MessageFormat.format(LocalizedMessages.log("hdw.scan.not-found"),
				port.getName(), DeviceType.TorteZa));
	}

	@Override
	public final DeviceType getType()
	{
		return DeviceType.TorteZa;
	}

	@Override
	public final void open() throws IOException
	{
		port.open();
		port.setFlow(Flow.None);
	}

	@Override
	public final void close()
	{
		port.close();
	}

	public final String readVersion() throws IOException
	{
		byte[] res = transact((byte) 0x30, null);
		// The two payload bytes become a dotted version after a fixed prefix; a reply payload of
		// {1, 5} gives the prefix followed by "1.5". Fewer than two payload bytes end in
		// ArrayIndexOutOfBoundsException, which the IOException catch in detectType and callers
		// does not cover.
		return new StringBuilder("Examplecorp ").append(res[0]).append(".").append(res[1]).toString();
	}

	public final int readMode() throws IOException
	{
		byte[] res = transact((byte) 0x10, new byte[] {10});
		return res[0];
	}

	private int readFlags() throws IOException
	{
		byte[] res = transact((byte) 0x11, new byte[] {10});
		return res[0];
	}

	private int readConfig() throws IOException
	{
		byte[] res = transact((byte) 0x12, new byte[] {10});
		return res[0];
	}

	private int setEnabled(boolean enabled) throws IOException
	{
		byte[] res;
		if (enabled)
		{
			res = transact((byte) 0x40, null);
		}
		else
		{
			res = transact((byte) 0x41, null);
		}
		return res[0];
	}

	public final int readTimeout() throws IOException
	{
		byte[] res = transact((byte) 0x20, new byte[] {60});
		return res[0];
	}

	public final int readDelay() throws IOException
	{
		byte[] res = transact((byte) 0x21, new byte[] {60});
		return res[0];
	}

	// Кадр: 'x', длина, команда, данные, сумма байтов кадра
	private byte[] transact(byte command, byte[] parm) throws IOException
	{
		IOException lastException = null;
		for (int j = 0; j < retryCount; j++)
		{
			try
			{
				// Frame size is 4 plus the parameter count. With parm {10} the frame is 'x', 3,
				// command, 10, sum, and the length byte counts everything after itself.
				byte[] request = new byte[4 + (parm == null ? 0 : parm.length)];
				request[0] = (byte) 'x';
				request[1] = (byte) (request.length - 2);
				request[2] = command;
				int z2 = 3;
				if (parm != null)
				{
					for (int i = 0; i < parm.length; i++)
					{
						request[z2++] = parm[i];
					}
				}
				byte crc = 0;
				for (int i = 0; i < request.length - 1; i++)
				{
					crc += request[i];
				}
				// z2 always ends at request.length - 1, the slot that the sum loop skipped. Byte
				// addition wraps modulo 256: for command 0x30 with no parameters, 0x78 + 0x02 +
				// 0x30 gives 0xAA.
				request[z2] = crc;
				port.write(request);
				int z = 0;
				int bt;
				do
				{
					bt = port.readByte();
					// At most 200 bytes are consumed while hunting for 'x'. The 201st read throws
					// even if it is 'x', and the catch below turns that into another attempt.
					if (++z > START_BYTE_SCAN_LIMIT)
					{
						throw new IOException("Start byte not found");
					}
				}
				while (bt != 'x');
				bt = port.readByte();
				// The length byte counts the bytes that follow it, checksum included. For a length
				// of 3 the buffer is 'x', 3, a, b, sum, and the result is {a, b}.
				byte[] responce = new byte[bt + 2];
				responce[0] = (byte) 'x';
				responce[1] = (byte) bt;
				byte[] oth = port.read(bt);
				System.arraycopy(oth, 0, responce, 2, oth.length);
				crc = 0;
				for (int i = 0; i < responce.length - 1; i++)
				{
					crc += responce[i];
				}
				if (crc != responce[responce.length - 1])
				{
					throw new IOException("CRC failed");
				}
				// The payload drops the start byte, the length byte and the trailing sum, so it
				// has length-byte minus one elements.
				byte[] result = new byte[responce.length - 3];
				for (int i = 0; i < (responce.length - 3); i++)
				{
					result[i] = responce[i + 2];
				}
				return result;
			}
			catch (IOException e)
			{
				lastException = e;
			}
		}
		// Thrown only after every attempt failed. It wraps the failure from the last attempt as
		// its cause.
		throw new IOException("I/O error", lastException);
	}
}
