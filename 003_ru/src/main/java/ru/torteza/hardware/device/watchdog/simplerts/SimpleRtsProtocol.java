/*
 * Drives a watchdog that has no data protocol and reacts only to the RTS line. Flow control is
 * turned off on open so the line can be set by hand, and pulseRts holds RTS high for one
 * ThreadUtil.sleep(1000L) and then drops it. The port has to be opened before pulsing. Automatic
 * detection is not supported.
 */
package ru.torteza.hardware.device.watchdog.simplerts;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ThreadUtil;

public final class SimpleRtsProtocol implements SerialDevice
{

	private SerialPort port;
	private SerialParams[] params;

	public SimpleRtsProtocol(SerialPort port)
	{
		if (port == null)
		{
			throw new IllegalArgumentException("Нуждаюсь в SerialPort");
		}
		this.port = port;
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
		// Always throws, whatever loop is, so a scan never reports this device type.
		throw new NoSuchDeviceException("Не ищется");
	}

	@Override
	public final DeviceType getType()
	{
		return DeviceType.SimpleRTS;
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

	public final void pulseRts() throws IOException
	{
		// RTS is raised and lowered on an already open port. If setRTS(true) throws, the line is
		// not lowered here, but the caller's close still runs.
		port.setRTS(true);
		ThreadUtil.sleep(1000L);
		port.setRTS(false);
	}

}
