/*
 * Presents the device behind the command protocol as a watchdog. The constructor reads model,
 * firmware name and version once in a single open session, and reset sends the reboot command in
 * its own open/close session. getDeviceInfo only returns the cached info and never touches the
 * port.
 */
package ru.torteza.hardware.device.watchdog.sapfir;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.io.serial.SerialPort;

public final class SapfirWatchDog extends EventDispatcher
{
	private SapfirProtocol protocol;
	private DeviceInfo info;
	private Logger log;

	public SapfirWatchDog(SerialPort port)
	{
		this.log = Logger.getLogger("watchdog");
		this.protocol = new SapfirProtocol(port);
		this.info = new DeviceInfo(DeviceType.Sapfir);
		info.setVendor("Сапфир");
		info.setPort(port.getName());
		// Пойду спрошу у модема его имя
		try
		{
			protocol.open();
			info.setModel(protocol.readModel());
			// Firmware is the firmware name and version joined by a space. If any of the three
			// queries fails, whatever was set before the failure remains.
			info.setFirmware(protocol.readFirmwareName() + " " + protocol.readVersion());
			log.info("Получено информация таймера: " + info);
		}
		catch (Exception e)
		{
			log.error("Ошибка при запросе названия: ", e);
			// Only the model falls back to the vendor name; the firmware field is left as it was.
			info.setModel("Сапфир");
		}
		finally
		{
			protocol.close();
		}
	}

	@Override
	public final void reset() throws IOException
	{
		log.info("Запрос на перезагрузку модема");
		try
		{
			protocol.open();
			protocol.reboot();
			log.info("Модем успешно перезагружен");
		}
		catch (IOException e)
		{
			log.info("Сбой при перезагрузке модема", e);
			// The failure is logged and then rethrown, and the finally block still closes the
			// port.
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
