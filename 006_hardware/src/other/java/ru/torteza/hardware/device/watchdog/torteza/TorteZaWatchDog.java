/*
 * Keeps a serial watchdog armed. Construction starts a daemon thread that sends the start-timer
 * command at once and again every 10 seconds, and sends the stop command when the thread leaves
 * its loop. Each exchange opens and closes the port inside a synchronized method, so pings, modem
 * resets and version queries on this object never overlap.
 */
package ru.torteza.hardware.device.watchdog.torteza;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class TorteZaWatchDog extends BaseWatchDog {

	private final TorteZaApi api;

	private final Logger log;

	/**
	 * Visible within the package; getInfo replaces its model on each call.
	 */
	DeviceInfo info;

	public TorteZaWatchDog(SerialPort serialPort) {
		api = new TorteZaApi(serialPort);
		info = new DeviceInfo(DeviceType.TorteZa);
		info.setVendor("TorteZa");
		info.setPort(serialPort.getName());

		log = Logger.getLogger("watchdog");
		log.setAdditivity(false);

		Thread th = new Thread(new WatchDogThread(), "TorteZaWatchDogPinger");
		th.setDaemon(true);
		th.start();
	}

	@Override
	public synchronized void resetModem() throws IOException {
		try {
			api.open();
			api.resetModem();
		} catch (IOException ex) {
			throw ex;
		} finally {
			api.close();
		}
	}

	/**
	 * Queries the device on every call, under the lock. On any failure the model falls back to
	 * "TorteZa".
	 */
	@Override
	public synchronized DeviceInfo getInfo() {
		try {
			api.open();
			info.setModel(api.getVersion());
			log.info("Получено имя таймера: " + info.getModel());
		} catch (Exception e) {
			log.error("Ошибка при запросе названия: ", e);
			info.setModel("TorteZa");

		} finally {
			api.close();
		}
		return info;
	}

	private synchronized void startTimer() throws IOException {
		try {
			api.open();
			api.startTimer();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	private synchronized void stopTimer() {
		try {

			api.open();
			api.stopTimer();
		} catch (Exception e) {
			log.error("Ошибка при остановке таймера: " + e.getMessage());
		} finally {
			api.close();
		}
	}

	private class WatchDogThread implements Runnable {
		@Override
		public void run() {
			log.info("Start thread");
			try {
				// This first start must succeed. If it throws, the loop is skipped and the thread
				// goes straight to stopping the timer and ends.
				TorteZaWatchDog.this.startTimer();
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// Failures from here on are only logged, and the loop keeps going.
						TorteZaWatchDog.this.startTimer();
					} catch (IOException ex) {
						log.error("Ошибка при сбросе таймера: ", ex);
					}
					ThreadUtil.sleep(10000);
				}
			} catch (IOException ex) {
				log.error("Ошибка при запуске таймера", ex);
			} finally {
				// Runs on every exit from the try block, so the device is told to stop the timer
				// whenever pinging ends; errors from this call are only logged.
				stopTimer();
			}
			log.info("Stop thread");
		}
	}
}
