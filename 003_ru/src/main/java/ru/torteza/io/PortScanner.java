/*
 * Asks native scanners for serial, parallel and USB port names and removes those matched by the
 * comma-separated system property port.deny. listAllPorts and findPortType rescan all three kinds
 * on each call, in serial, parallel, USB order. detectPortType instead matches the name against
 * fixed patterns and uses no native code. createPort relies on findPortType, so it returns null
 * for a name the scanners do not report.
 */
package ru.torteza.io;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class PortScanner extends NativeLoader {

	/**
	 * List ports of different types
	 */
	private static PortInfo[] listAllPorts() {
		// A scanner returning null or nothing adds no entries. A name reported by two scanners
		// appears once per type.
		final String[] com;
		final List<PortInfo> ports = new LinkedList<>();
		if ((com = scanSerialNative()) != null && com.length > 0) {
			for (String comPort : filterDenied(com)) {
				ports.add(new PortInfo(comPort, PortType.SerialPort));
			}
		}
		final String[] lpt;
		if ((lpt = scanParallelNative()) != null && lpt.length > 0) {
			for (String lptPort : filterDenied(lpt)) {
				ports.add(new PortInfo(lptPort, PortType.ParallelPort));
			}
		}
		final String[] usb;
		if ((usb = scanUsbNative()) != null && usb.length > 0) {
			for (String usbPort : filterDenied(usb)) {
				ports.add(new PortInfo(usbPort, PortType.UsbPort));
			}
		}
		return ports.toArray(new PortInfo[ports.size()]);
	}

	/**
	 * List serial ports
	 */
	public static String[] listSerialPorts() {
		// If scanning finds nothing, returns the single native default name, which skips the deny
		// filter. If every scanned name is denied, the result is empty.
		final String[] res;
		if ((res = scanSerialNative()) != null && res.length > 0) {
			return filterDenied(res);
		}
		return new String[] { serialNameNative() };
	}

	/**
	 * List parallel ports
	 */
	public static String[] listParallelPorts() {
		final String[] res;
		if ((res = scanParallelNative()) != null && res.length > 0) {
			return filterDenied(res);
		}
		return new String[] { parallelNameNative() };
	}

	/**
	 * List USB ports
	 */
	public static String[] listUsbPorts() {
		final String[] res;
		// No fallback name: null becomes an empty array.
		if ((res = scanUsbNative()) != null) {
			return filterDenied(res);
		}
		return new String[0];
	}

	public static PortType findPortType(final String name) {
		// Exact, case-sensitive match; the first hit in serial, parallel, USB order wins. Denied
		// or unreported names give null.
		if (name == null || name.isEmpty()) {
			return null;
		}
		final List<PortInfo> list = new LinkedList<>();
		final String[] serial;
		if ((serial = scanSerialNative()) != null && serial.length > 0) {
			for (String serialPort : filterDenied(serial)) {
				list.add(new PortInfo(serialPort, PortType.SerialPort));
			}
		}
		final String[] parallel;
		if ((parallel = scanParallelNative()) != null && parallel.length > 0) {
			for (String parallelPort : filterDenied(parallel)) {
				list.add(new PortInfo(parallelPort, PortType.ParallelPort));
			}
		}
		final String[] usb;
		if ((usb = scanUsbNative()) != null && usb.length > 0) {
			for (String usbPort : filterDenied(usb)) {
				list.add(new PortInfo(usbPort, PortType.UsbPort));
			}
		}
		for (PortInfo portId : list.toArray(new PortInfo[list.size()])) {
			if (portId.getName().equals(name)) {
				return portId.getType();
			}
		}
		return null;
	}

	private static String[] filterDenied(final String[] ports) {
		// Denial is a substring test: "ttyS1" removes /dev/ttyS1 and /dev/ttyS10. An empty entry
		// between commas, as in "a,,b", is contained in every name and removes all. An unset or
		// empty property returns the input as is.
		String deniedPorts;
		if ((deniedPorts = System.getProperty("port.deny")) == null || deniedPorts.isEmpty() || ports == null
				|| ports.length == 0) {
			return ports;
		}
		final List<String> res = new LinkedList<>();
		final String[] denies = deniedPorts.split(",");
		for (String port : ports) {
			boolean deny = false;
			for (String deniedPort : denies) {
				if (port.contains(deniedPort)) {
					deny = true;
					break;
				}
			}
			if (!deny) {
				res.add(port);
			}
		}
		return res.toArray(new String[res.size()]);
	}

	public static PortType detectPortType(final String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		// [1-9]+[0-9]? accepts COM1 and COM10 but not COM0; names of more than two digits also
		// match when the leading digits are nonzero.
		if (name.matches("^COM[1-9]+[0-9]?$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyS[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyD[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyUSB[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyMP[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyACM[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyF[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ttyM[0-9]{1,2}$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/ralriro/.*$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/serial/by-path/.*$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^/dev/serial/by-id/.*$")) {
			return PortType.SerialPort;
		}
		if (name.matches("^LPT[1-9]+[0-9]?$")) {
			return PortType.ParallelPort;
		}
		if (name.matches("^/dev/lp[0-9]{1,2}$")) {
			return PortType.ParallelPort;
		}
		if (name.matches("^/dev/usb/lp[0-9]{1,2}$")) {
			return PortType.UsbPort;
		}
		// Exact names, checked only after all patterns.
		if ("VCOM1".equals(name)) {
			return PortType.SerialPort;
		}
		if ("/dev/ttyVS0".equals(name)) {
			return PortType.SerialPort;
		}
		if ("VLPT1".equals(name)) {
			return PortType.ParallelPort;
		}
		if ("/dev/vlp0".equals(name)) {
			return PortType.ParallelPort;
		}
		return null;
	}

	private static Port createPort(final String name) {
		final PortType type;
		// Chooses the class from the scanned type, not from detectPortType.
		if ((type = PortScanner.findPortType(name)) == PortType.ParallelPort) {
			return new ParallelPort(name);
		} else if (type == PortType.SerialPort) {
			return new SerialPort(name);
		} else if (type == PortType.UsbPort) {
			return new UsbPort(name);
		}
		return null;
	}

	private native static String[] scanSerialNative();

	private native static String[] scanParallelNative();

	private native static String[] scanUsbNative();

	private native static String serialNameNative();

	private native static String parallelNameNative();
}
