/*
 * Exposes the RTS-pulse device as a watchdog with fixed device info. Each reset opens the port,
 * sends one pulse and closes it, and the constructor runs one such reset at creation.
 */
package ru.torteza.hardware.device.watchdog.simplerts;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;

public final class SimpleRtsWatchDog extends EventDispatcher
{
	private SimpleRtsProtocol protocol;
	private DeviceInfo info;

	public SimpleRtsWatchDog(SerialPort port)
	{
		this.info = new DeviceInfo(DeviceType.SimpleRTS);
		info.setModel("SimpleRTS");
		info.setPort(port.getName());

		this.protocol = new SimpleRtsProtocol(port);
		try
		{
			// Runs after protocol is assigned, because reset uses it.
			reset();
		}
		catch (IOException e)
		{
			// ошибка начального сброса игнорируется
		}
	}

	@Override
	public final void reset() throws IOException
	{
		try
		{
			protocol.open();
			protocol.pulseRts();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			protocol.close();
		}
	}

	@Override
	public final DeviceInfo getDeviceInfo()
	{
		return info;
	}

}
