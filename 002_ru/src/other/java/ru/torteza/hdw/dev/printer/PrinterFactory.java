/*
 * Turns a printer configuration into a running PrintSpoolerDriver. creatDriver reads the printer
 * class string and sends the matching sub-configuration to the IPP, POS or KKM builder. The POS
 * path then picks a serial, USB or parallel builder from the port type. POS and KKM hardware
 * factories are found by type name through HardwareLookup. Most builders wrap any failure,
 * including their own CreatingExceptions, in a new CreatingException.
 */
package ru.torteza.hdw.dev.printer;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.printer.ipp.IppPrintSpoolerDriver;
import ru.torteza.hdw.dev.printer.ipp.IppPrtConfiguration;
import ru.torteza.hdw.dev.printer.ipp.IppPrtOptions;
import ru.torteza.hdw.dev.printer.kkm.KkmFactory;
import ru.torteza.hdw.dev.printer.kkm.KkmPrinter;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinter;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.spooler.DefaultPrintSpoolerDriver;
import ru.torteza.hdw.dev.printer.spooler.PrintSpoolerDriver;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class PrinterFactory extends BaseFactory {

	/**
	 * These three strings are the same values PrtConfiguration stores as its class and PrtSection
	 * reads from the "class" attribute, so all three must stay in step.
	 */
	public static final String PRINTER_TYPE_IPP = "ipp";
	public static final String PRINTER_TYPE_POS = "pos";
	public static final String PRINTER_TYPE_KKM = "kkm";

	/**
	 * Only the sub-configuration that matches the class is read; the other two are null in a
	 * PrtConfiguration built by one of its constructors.
	 */
	public static PrintSpoolerDriver creatDriver(final PrtConfiguration conf, final Logger log) throws CreatingException {
		PrintSpoolerDriver psd;
		String prtClass = conf.getPrtClass();
		if (PRINTER_TYPE_IPP.equals(prtClass)) {
			IppPrtConfiguration ic = conf.getIppPrtConfiguration();
			psd = createIppDriver(ic.getName(), ic.getOptions(), log);
		} else if (PRINTER_TYPE_POS.equals(prtClass)) {
			PosPrtConfiguration pc = conf.getPosPrtConfiguration();
			psd = createPosDriver(pc.getType(), pc.getPort(), pc.getOptions(), log);
		} else if (PRINTER_TYPE_KKM.equals(prtClass)) {
			KkmPrtConfiguration pc = conf.getKkmPrtConfiguration();
			psd = createKkmDriver(pc.getType(), pc.getPort(), pc.getOptions(), log);
		} else {
			// A null class also ends here, because equals on a constant string returns false for
			// null.
			throw new CreatingException("Unknown printer type: " + conf.getPrtClass());
		}
		return psd;
	}

	/**
	 * Anything that is neither serial nor USB is cast to ParallelPort. This call is not inside a
	 * try, so a null port or a failed cast escapes as an unchecked exception rather than a
	 * CreatingException.
	 */
	public static PrintSpoolerDriver createPosDriver(final String type, final Port port, final PosPrtOptions opt, final Logger log) throws CreatingException {
		if (port.getType() == PortType.SerialPort) {
			return createSerialPosDriver(type, (SerialPort) port, opt, log);
		} else if (port.getType() == PortType.UsbPort) {
			return createUsbPosDriver(type, (UsbPort) port, opt, log);
		} else {
			return createLptPosDriver(type, (ParallelPort) port, opt, log);
		}
	}

	/**
	 * Builds a POS driver around FailureStub with fixed options: left margin 1, width 80, the
	 * paper sensor off and the custom font off. The order follows the PosPrtOptions call in
	 * PrtSection.parsePos.
	 */
	public static PrintSpoolerDriver createFailureDriver(final Logger log) throws CreatingException {
		try {
			PosPrtOptions opt = new PosPrtOptions(1, 80, 0, 0, 0, 0, false, "866", false);
			PosPrinter pp = new PosPrinter("failure-stub", new FailureStub(), opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, "failure-stub"), log);
		} catch (Throwable ex) {
			throw new CreatingException(ex);
		}
	}

	/**
	 * The null check on opt happens before the try, so it surfaces as a plain NullPointerException
	 * rather than a CreatingException.
	 */
	public static PrintSpoolerDriver createKkmDriver(final String type, final SerialPort port, final KkmPrtOptions opt, final Logger log) throws CreatingException {
		check(type, port, log);
		if (opt == null) {
			throw new NullPointerException("KkmPrtOptions is null");
		}
		try {
			KkmFactory factory = HardwareLookup.lookupKkm(type);
			if (factory == null) {
				throw new CreatingException("Factory for '" + type + "' is not found");
			}
			// Device class is 0 in printer mode and 2 otherwise; for example, prn-mode="true" in
			// the config gives DeviceId(0, type).
			short dc = (short) (opt.isPrinterMode() ? 0 : 2);
			DeviceId deviceId = new DeviceId(dc, type);
			KkmPrinter kp = factory.create(port, opt, log);
			return new DefaultPrintSpoolerDriver(kp, deviceId, log);
		} catch (Throwable ex) {
			throw new CreatingException(ex);
		}
	}

	/**
	 * The serial, USB and parallel builders differ only in the port type passed to createApi. A
	 * missing factory or a null api both end as the cause of the thrown CreatingException.
	 */
	public static PrintSpoolerDriver createSerialPosDriver(final String type, final SerialPort port, final PosPrtOptions opt, final Logger log) throws CreatingException {
		try {
			PosPrinterApi api = getFactory(type).createApi(port, opt, log);
			check(api);
			PosPrinter pp = new PosPrinter(type, api, opt, log);
			// POS drivers always use device class 0.
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type), log);
		} catch (Throwable ex) {
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createUsbPosDriver(final String type, final UsbPort port, final PosPrtOptions opt, final Logger log) throws CreatingException {
		try {
			PosPrinterApi api = getFactory(type).createApi(port, opt, log);
			check(api);
			PosPrinter pp = new PosPrinter(type, api, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type), log);
		} catch (Throwable ex) {
			throw new CreatingException(ex);
		}
	}

	public static PrintSpoolerDriver createLptPosDriver(final String type, final ParallelPort port, final PosPrtOptions opt, final Logger log) throws CreatingException {
		try {
			PosPrinterApi api = getFactory(type).createApi(port, opt, log);
			check(api);
			PosPrinter pp = new PosPrinter(type, api, opt, log);
			return new DefaultPrintSpoolerDriver(pp, new DeviceId((short) 0, type), log);
		} catch (Throwable ex) {
			throw new CreatingException(ex);
		}
	}

	/**
	 * No lookup and no validation happen here, so this builder cannot fail with a
	 * CreatingException.
	 */
	public static PrintSpoolerDriver createIppDriver(final String name, final IppPrtOptions opt, final Logger log) {
		return new IppPrintSpoolerDriver(name, opt, log);
	}

	/**
	 * Returns null when no factory is registered for the type, whereas getFactory throws in that
	 * case.
	 */
	public static PosPrinterDescriptor createPosDescriptor(final String type) {
		PosPrinterFactory ppf = HardwareLookup.lookupPos(type);
		return ppf != null ? ppf.getDescriptor() : null;
	}

	public static PosPrinterFactory getFactory(final String type) throws CreatingException {
		PosPrinterFactory ppf = HardwareLookup.lookupPos(type);
		if (ppf == null) {
			throw new CreatingException("Factory for '" + type + "' is not found");
		}
		return ppf;
	}

	private static void check(final PosPrinterApi api) throws CreatingException {
		if (api == null) {
			throw new CreatingException("Pos printer api not available for this port type");
		}
	}


}
