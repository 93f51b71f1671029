/*
 * Keeps a serial watchdog from firing. Construction starts a daemon thread that reads the device
 * timeouts once and then, every 10 seconds, opens the port, sends the start-timer command and
 * closes it. Each port exchange is a synchronized method on this object, so a modem reset and a
 * ping never use the port at the same time.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class LDogWatchDog extends BaseWatchDog {

	private final LDogApi api;

	private final DeviceInfo info;

	private final Logger log;

	private LDogTimeouts timeouts;

	public LDogWatchDog(SerialPort serialPort) {
		log = Logger.getLogger("watchdog");
		// Messages sent to the watchdog logger are not passed on to parent loggers.
		log.setAdditivity(false);
		api = new LDogApi(serialPort);
		info = new DeviceInfo(DeviceType.LDog);
		info.setVendor("Liskom");
		info.setPort(serialPort.getName());
		Thread th = new Thread(new WatchDogThread(), "LiskomWatchDogPinger");
		th.setDaemon(true);
		th.start();
	}

	@Override
	public synchronized void resetModem() throws IOException {
		try {
			api.open();
			if (!api.resetModem()) {
				throw new IOException("Modem reset failed");
			}
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	/**
	 * The boolean from startTimer is not checked; only an IOException reaches the caller.
	 */
	private synchronized void resetTimer() throws IOException {
		try {
			api.open();
			api.startTimer();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	private synchronized void getTimeouts() throws IOException {
		try {
			api.open();
			timeouts = api.getTimeouts();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	@Override
	public DeviceInfo getInfo() {
		return info;
	}

	private class WatchDogThread implements Runnable {
		@Override
		public void run() {
			log.info("Start thread");
			// A failed read leaves timeouts null and logs the error, but pinging still starts.
			if (timeouts == null) {
				try {
					getTimeouts();
					log.info(timeouts);
				} catch (IOException ex) {
					log.error(ex, ex);
				}
			}
			while (!Thread.currentThread().isInterrupted()) {
				try {
					resetTimer();
				} catch (IOException ex) {
					log.error("Ошибка при сбросе таймера: ", ex);
				}
				ThreadUtil.sleep(10000);
			}
			log.info("Stop thread");
		}
	}
}
