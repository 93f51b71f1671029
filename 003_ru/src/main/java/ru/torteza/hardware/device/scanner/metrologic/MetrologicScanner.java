/*
 * Reads Metrologic barcodes from a serial port on its own thread, turning each byte into one char
 * and ending each code at the configured stop character. The constructor requires a port, options
 * and a consumer, and reports device info before reading starts. run keeps the port open, polls
 * for bytes and sends each trimmed code to the listeners; an IOException closes the port and
 * retries after two seconds, and an interrupt ends the loop with the port closed.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScanListener2;
import ru.torteza.hardware.device.scanner.ScannerOptions;
import ru.torteza.hardware.device.scanner.ScannerThread;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.SerialPort;

/**
 * Класс для работы со сканерами Metrologic через последовательный
 * порт
 * 
 */
public final class MetrologicScanner extends ScannerThread {

	/**
	 * ConcurrentHashMap-backed set: duplicates are kept once, a null listener throws, and removal
	 * during notification does not stop the iteration.
	 */
	private Set<ScanDataListener> listeners;
	private SerialPort port;
	private ScannerOptions options;
	private ScanListener2 scanListener;
	private Logger logger;

	public MetrologicScanner(SerialPort port, ScannerOptions options, DeviceInfoConsumer consumer) {
		if (port == null)
			throw new NullPointerException("Port not specify");
		if (options == null)
			throw new NullPointerException("Options not specify");
		if (consumer == null) {
			throw new NullPointerException("Listener not specify");
		}
		listeners = Collections.newSetFromMap(new ConcurrentHashMap<ScanDataListener, Boolean>());
		logger = Logger.getLogger("barcode");
		logger.setAdditivity(false);
		this.port = port;
		this.options = options;

		DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScanner);
		info.setPort(port.getName());
		info.setVendor("Quantum");

		consumer.accept(info);
	}

	@Override
	public final synchronized void addListener(ScanDataListener listener) {
		listeners.add(listener);
	}

	@Override
	public final void removeListener(ScanDataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Оповещение слушателей о возникновении новых данных
	 * 
	 * @param data
	 *        данные
	 */
	private synchronized void notifyListeners(String data) {
		// Runs on the reader thread while holding this object's monitor, so a concurrent
		// addListener waits for every onData call.
		logger.debug("Notify: " + data);
		if (!listeners.isEmpty()) {
			for (ScanDataListener listener : listeners) {
				listener.onData(data);
			}
		}
	}

	@Override
	public final void run() {
		logger.info("Start thread");
		logger.info("Device type: " + DeviceType.MetrologicScanner);
		logger.info("Serial params: " + port.getParams());

		// Kept across reads, so a code split into the chunks "12" and "3\n" arrives as "123".
		StringBuilder tmp = new StringBuilder();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (!port.isOpen()) {
					port.open();
				}
				if (port.avaliable() > 0) {
					byte[] data = port.read(port.avaliable());
					logger.debug("<<" + ByteUtils2.format(data));
					for (byte b : data) {
						// Only stops from 0 to 127 can equal a signed byte; trim drops a carriage
						// return before a newline stop, so "12\r\n" notifies "12".
						if (b == options.getStop()) {
							notifyListeners(tmp.toString().trim());
							tmp = new StringBuilder();
						} else {
							// No charset decoding is done; a byte above 127 is sign-extended to a
							// char between U+FF80 and U+FFFF.
							tmp.append(((char) b));
						}
					}
				} else {
					Thread.sleep(100);
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage());
				port.close();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex1) {
					Thread.currentThread().interrupt();
				}
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		port.close();
		logger.info("Stop thread");
	}

	@Override
	public final void setScanListener(ScanListener2 scanListener) {
		this.scanListener = scanListener;
	}
}
