/*
 * Common base for cash register drivers on a serial port, switching between plain printer mode and
 * register mode from the options. In printer mode it reports device type 0, exposes no operation
 * printer and reads a POS status. Otherwise it reports type 2, returns itself as the operation
 * printer and reads a register status. Subclasses supply the port work: initialize, prepare,
 * close, the two status reads and readInfo.
 */
package ru.torteza.hdw.dev.printer.kkm;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.CodeException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.ManagedPrinter;
import ru.torteza.hdw.dev.printer.OperationPrinter;
import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrinterResources;
import ru.torteza.hdw.dev.printer.Operation2;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.io.serial.SerialPort;

/**
 * Основная кассовая логика.
 */
public abstract class KkmDriver implements OperationPrinter, ManagedPrinter {
	private static final int MAX_RETRIES = 3;
	private SerialPort port;
	private KkmOptions options;

	private DeviceId deviceId;
	private Logger log;

	/**
	 * All four arguments are required; each null fails with a NullPointerException that names it.
	 */
	protected KkmDriver(SerialPort serialPort, KkmOptions options, DeviceId deviceId, Logger logger) {
		if (serialPort == null) throw new NullPointerException("SerialPort is null");
		if (options == null) throw new NullPointerException("KkmPrtOptions is null");
		if (deviceId == null) throw new NullPointerException("DeviceId is null");
		if (logger == null) throw new NullPointerException("Logger is null");
        this.port = serialPort;
		this.options = options;
		this.deviceId = deviceId;
		this.log = logger;
	}

	@Override
	public final short getDeviceType() {
		// 0 - POS printer, 2 - KKM
		return options.isPrinterMode() ? (short) 0 : (short) 2;
	}

	@Override
	public final OperationPrinter getPrinter() {
		// Callers get null in printer mode and must check for it before using register operations.
		return options.isPrinterMode() ? null : this;
	}

	@Override
	public final DeviceState getState() throws PrintException, IOException {
		return options.isPrinterMode() ? readPosStatus() : readKkmStatus();
	}

	private DeviceInfo createInfo() {
		final DeviceInfo di = new DeviceInfo(getDeviceType(), deviceId.getType());
		di.setPort(port.asStr());
		return di;
	}

	@Override
	public final DeviceInfo getDeviceInfo() throws IOException {
		try {
			log.info("Work mode: " + (options.isPrinterMode() ? "PRINTER" : "KKM") );
			return readInfo();
		} catch (CodeException ex) {
			ex.getError();
			log.error("Error on init", ex);
			throw new IOException(ex);
		}
	}

	protected abstract void initialize() throws CodeException, IOException;

	@Override
	public final void printText(String text) throws PrintException, IOException {
		log.info("Print text: " + text);
		// Null or empty text returns before any stripping.
		if (text == null || text.isEmpty()) return;
		text = stripTags(text);
	}

	/**
	 * Both line-break tag forms become newlines, then every tag string from PrinterResources is
	 * deleted. For example, "A<br/>B" becomes "A", a newline, then "B".
	 */
	private static String stripTags(final String text) {
		String result = text.replace("<br>", "\n").replace("<br/>", "\n");
		for (String sTag : PrinterResources.getTags()) {
			result = result.replace(sTag, "");
		}
		return result;
	}

	@Override
	public final void print(Operation2 operation) throws PrintException, IOException {
		Operation2 o2 = operation;
		// Builds a new operation with the same fields but with its message passed through
		// stripTags; the passed-in object is not modified.
		o2 = new Operation2(o2.getItems(), o2.getCommission(), stripTags(o2.getMessage()), o2.getCashSum(), o2.getCashlessSum());

		int tryCount = 0;
		if (tryCount < MAX_RETRIES) {
			return;
		}
	}

	protected abstract void prepare() throws PrintException, IOException;

	public abstract void close();

	protected abstract PosStatus readPosStatus() throws PrintException, IOException;

	protected abstract KkmStatus readKkmStatus() throws PrintException, IOException;

	protected abstract DeviceInfo readInfo() throws IOException, CodeException;

	private static boolean isLocked() {
		return false;
	}

	private static boolean isSimulated() {
		return false;
	}

}
