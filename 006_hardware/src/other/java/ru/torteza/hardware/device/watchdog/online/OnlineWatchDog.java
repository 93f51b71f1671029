/*
 * Resets a modem by switching its power off, waiting 10 seconds and switching it on again. The
 * port stays open and this object's lock is held for the whole sequence.
 */
package ru.torteza.hardware.device.watchdog.online;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;

public class OnlineWatchDog extends BaseWatchDog {

	private final OnlineApi api;

	private final DeviceInfo info;

	public OnlineWatchDog(SerialPort serialPort) {
		api = new OnlineApi(serialPort);
		info = new DeviceInfo(DeviceType.Online);
		info.setVendor("Online");
		info.setModel("Online");
		info.setPort(serialPort.getName());
	}

	@Override
	public DeviceInfo getInfo() {
		return info;
	}

	@Override
	public synchronized void resetModem() throws IOException {
		try {
			api.open();
			api.turnOffModem();
			Thread.sleep(10000);
			api.turnOnModem();
		} catch (Exception e) {
			// Any failure, an interrupted sleep included, reaches the caller as an IOException;
			// the port is closed either way.
			throw new IOException(e);
		} finally {
			api.close();
		}
	}

}
