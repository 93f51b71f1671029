/*
 * Reads barcodes from a serial port in a polling loop and splits the bytes into codes at the
 * configured stop character. The constructor checks its arguments and reports device info right
 * away; run then opens the port, polls for bytes and passes each trimmed code to every registered
 * listener. A port error closes the port and retries after a pause; an interrupt ends the loop and
 * closes the port.
 */
package ru.torteza.hardware.device.scanner.cino;

import java.io.IOException;
import java.util.Arrays;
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
 * Класс для работы со сканерами Cino через последовательный порт
 * 
 */
public final class CinoScanner extends ScannerThread {

	/**
	 * Backed by a ConcurrentHashMap, so a listener added twice is kept once and a null listener
	 * throws NullPointerException.
	 */
	private Set<ScanDataListener> listeners;
	private SerialPort port;
	private ScannerOptions options;
	private ScanListener2 scanListener;
	private Logger logger;

	public CinoScanner(SerialPort port, ScannerOptions options, DeviceInfoConsumer consumer) {
		if (port == null)
			throw new NullPointerException("Port not specify");
		if (options == null)
			throw new NullPointerException("Options not specify");
		if (consumer == null) {
			throw new NullPointerException("Listener not specify");
		}
		listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
		logger = Logger.getLogger("barcode");
		this.port = port;
		this.options = options;

		DeviceInfo info = new DeviceInfo(DeviceType.CinoScanner);
		info.setPort(port.getName());
		info.setVendor("FuzzyScan");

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
	 * Уведомление слушателей о возникновении новых данных
	 * 
	 * @param data
	 *        данные
	 */
	private synchronized void notifyListeners(String data) {
		// The monitor is held while listeners run, so an addListener call from another thread
		// waits until every onData call returns.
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
		logger.info("Device type: " + DeviceType.CinoScanner);
		logger.info("Serial params: " + port.getParams());

		StringBuilder tmp = new StringBuilder();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// The port is opened here on every pass where it is closed, so after an
				// IOException closes it the next pass reopens it.
				if (!port.isOpen()) {
					port.open();
				}
				if (port.avaliable() > 0) {
					byte[] data = port.read(port.avaliable());
					logger.debug("<<" + ByteUtils2.format(data));
					// Stays true only when this chunk contains no stop character.
					boolean del = true;
					for (int i = 0; i < data.length; i++) {
						// Only stop chars from 0 to 127 can equal a signed byte; with newline as
						// the stop, the chunk "12\n34" notifies "12" and keeps "34".
						if (data[i] == options.getStop()) {
							tmp.append(new String(Arrays.copyOfRange(data, 0, i), "UTF-8"));
							data = Arrays.copyOfRange(data, i + 1, data.length);
							notifyListeners(tmp.toString().trim());
							tmp = new StringBuilder();
							del = false;
							// Set to -1 so the loop increment restarts the search at index 0 of
							// the shortened array.
							i = -1;
						}
					}
					// With no stop char in the chunk, its bytes plus any held text are sent at
					// once, so a chunk "123" notifies "123" without waiting for a stop.
					if (del && data.length > 0) {
						tmp.append(new String(data, "UTF-8"));
						notifyListeners(tmp.toString().trim());
						tmp = new StringBuilder();
					} else if (data.length > 0) {
						// Bytes after the last stop char start the next code and wait for the next read.
						tmp.append(new String(data, "UTF-8"));
					}
				} else {
					// Idle poll interval; an interrupt during this sleep ends the loop through the
					// handler below.
					Thread.sleep(100);
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage());
				port.close();
				try {
					// The two-second pause keeps a failing port from being retried in a tight
					// loop.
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
