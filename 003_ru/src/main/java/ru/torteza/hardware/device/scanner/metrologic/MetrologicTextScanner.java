/*
 * Reads codes from a Metrologic scanner over a serial port and decodes them as UTF-8 only after
 * the whole code has arrived. Bytes are buffered until the stop character arrives, then each code
 * is trimmed and passed to the listeners. The port is reopened when closed, polled every 100 ms,
 * and closed once the thread is interrupted.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

public final class MetrologicTextScanner extends ScannerThread {

	private ScanListener2 scanListener;
	private SerialPort port;
	private ScannerOptions options;
	private Logger logger;
	/**
	 * Iteration uses a snapshot of the list, so a listener can be removed during notification.
	 */
	private List<ScanDataListener> listeners;

	public MetrologicTextScanner(SerialPort port, ScannerOptions options, DeviceInfoConsumer consumer) {
		if (port == null)
			throw new NullPointerException("Port not specify");
		if (options == null)
			throw new NullPointerException("Options not specify");
		if (consumer == null) {
			throw new NullPointerException("Listener not specify");
		}
		listeners = new CopyOnWriteArrayList<ScanDataListener>();
		logger = Logger.getLogger("barcode");
		logger.setAdditivity(false);
		this.port = port;
		this.options = options;

		DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScannerText);
		info.setPort(port.getName());
		info.setVendor("Quantum");

		consumer.accept(info);
	}

	@Override
	public final synchronized void addListener(ScanDataListener listener) {
		// The contains check runs under this object's monitor, so one listener is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public final void removeListener(ScanDataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run on the reader thread while the monitor is held, so addListener waits for them
	 * to return.
	 */
	private synchronized void notifyListeners(String data) {
		logger.debug("Notify: " + data);
		for (ScanDataListener listener : listeners) {
			listener.onData(data);
		}
	}

	@Override
	public final void run() {
		logger.info("Start thread");
		logger.info("Device type: " + DeviceType.MetrologicScannerText);
		logger.info("Serial params: " + port.getParams());

		// Holds the bytes of an unfinished code across reads, so a UTF-8 character split between
		// chunks is decoded whole.
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				if (!port.isOpen()) {
					port.open();
				}
				if (port.avaliable() > 0) {
					byte[] data = port.read(port.avaliable());
					logger.debug("<<" + ByteUtils2.format(data));
					// After a stop, data still holds the tail, so the loop runs once more to move
					// it into tmp: "ab\ncd" notifies "ab" and leaves "cd" buffered.
					while (data.length > 0) {
						boolean del = true;
						for (int i = 0; i < data.length; i++) {
							// Only stop chars from 0 to 127 can match a signed byte; the bytes
							// before it are joined to any earlier remainder and decoded as UTF-8.
							if (data[i] == options.getStop()) {
								tmp.write(data, 0, i);
								data = Arrays.copyOfRange(data, i + 1, data.length);
								// Two stop bytes in a row notify an empty string, since tmp is
								// empty when the second one is found.
								notifyListeners(new String(tmp.toByteArray(), "UTF-8").trim());
								tmp.reset();
								del = false;
								i = -1; // the shortened data is searched again from its start
							}
						}
						if (del && data.length > 0) {
							tmp.write(data, 0, data.length);
							// остаток без стоп-символа сохранён в tmp до следующего чтения
							data = new byte[0];
						}
					}
				} else {
					Thread.sleep(100);
				}
			} catch (IOException ex) {
				// tmp is not cleared here, so after the port reconnects a partial code is joined
				// to the bytes read next.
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
