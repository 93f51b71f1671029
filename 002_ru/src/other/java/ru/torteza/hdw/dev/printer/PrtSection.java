/*
 * Reads and writes the "printer" entry of the "hardware" config group as an XML element. parse
 * dispatches on the "class" attribute to build a PrtConfiguration from the type, port and option
 * values. generate does the reverse and writes mostly non-default options, so a written element
 * parses back to the same settings. Ports are kept as one "port" attribute string, which getPort
 * and getSerialPort decode and formatPort encodes.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.BaseSection;
import ru.torteza.config.ParseException;
import ru.torteza.hdw.dev.printer.ipp.IppPrtConfiguration;
import ru.torteza.hdw.dev.printer.ipp.IppPrtOptions;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmPrtOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinterUtils;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

public class PrtSection extends BaseSection {

	private static final String DEV_CLASS = "class";
	private static final String IPP_NAME = "name";
	private static final String IPP_ATTR_FONT_SIZE = "font-size";
	private static final String IPP_ATTR_FONT_NAME = "font-name";
	private static final String IPP_ATTR_SCROLL = "scroll";
	private static final String POS_TYPE = "type";
	private static final String POS_LEFT_MARGIN = "left-margin";
	private static final String POS_WIDTH = "width";
	private static final String POS_SCROLL = "scroll";
	private static final String POS_FONT = "font";
	private static final String POS_CUSTOM_FONT = "use-custom-font";
	private static final String POS_SPACING = "spacing";
	private static final String POS_EJECT = "eject";
	private static final String POS_ENCODE = "encode";
	private static final String POS_USE_PNE_SENSOR = "use-pne-sensor";
	private static final String KKM_TYPE = "type";
	private static final String KKM_PRN_MODE = "prn-mode";
	private static final String KKM_WIDTH = "width";
	private static final String KKM_SCROLL = "scroll";
	private static final String KKM_PWD1 = "password1";
	private static final String KKM_PWD2 = "password2";
	private static final String KKM_PRESENTER = "presenter";
	/**
	 * Null after the no-argument constructor until parse runs; generate dereferences it, so parse
	 * must come first in that case.
	 */
	private PrtConfiguration conf;

	public PrtSection() {
	}

	public PrtSection(PrtConfiguration conf) {
		if (conf == null) {
			throw new NullPointerException("PrtConfiguration is null");
		}
		this.conf = conf;
	}

	@Override
	public String getGroup() {
		return "hardware";
	}

	@Override
	public String getKey() {
		return "printer";
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so an element without
	 * "class" gets a ParseException naming an empty class.
	 */
	@Override
	public void parse(final Element element) throws ParseException {
		String prtClass = element.getAttribute(DEV_CLASS);
		if (PrinterFactory.PRINTER_TYPE_IPP.equals(prtClass)) {
			parseIpp(element);
		} else if (PrinterFactory.PRINTER_TYPE_POS.equals(prtClass)) {
			parsePos(element);
		} else if (PrinterFactory.PRINTER_TYPE_KKM.equals(prtClass)) {
			parseKkm(element);
		} else {
			throw new ParseException("Wrong printer class: " + prtClass);
		}
	}

	/**
	 * Returns null, with no exception, when the stored class matches none of the three types.
	 */
	@Override
	public Node generate(final Document doc) {
		String prtClass = conf.getPrtClass();
		if (PrinterFactory.PRINTER_TYPE_IPP.equals(prtClass)) {
			return generateIpp(doc);
		} else if (PrinterFactory.PRINTER_TYPE_POS.equals(prtClass)) {
			return generatePos(doc);
		} else if (PrinterFactory.PRINTER_TYPE_KKM.equals(prtClass)) {
			return generateKkm(doc);
		} else {
			return null;
		}
	}

	/**
	 * Defaults are font size 9, an empty font name and scroll 0; generateIpp leaves out exactly
	 * these values.
	 */
	private void parseIpp(Element element) {
		String name = element.getAttribute(IPP_NAME);

		Map<String, String> opts = readOptions(element);
		int fontSize = readInt(opts, IPP_ATTR_FONT_SIZE, 9);
		String fontName = readString(opts, IPP_ATTR_FONT_NAME, "");
		int scroll = readInt(opts, IPP_ATTR_SCROLL, 0);
		conf = new PrtConfiguration(new IppPrtConfiguration(name, new IppPrtOptions(fontSize, fontName, scroll)));
	}

	/**
	 * Passwords are read with a plain map lookup, without a default. The port must use the serial
	 * form, because getSerialPort decodes it.
	 */
	private void parseKkm(Element element) throws ParseException {
		String type = element.getAttribute(KKM_TYPE);

		Map<String, String> opts = readOptions(element);
		boolean prnMode = readBoolean(opts, KKM_PRN_MODE, false);
		int width = readInt(opts, KKM_WIDTH, 0);
		int scroll = readInt(opts, KKM_SCROLL, 0);
		String pwd1 = opts.get(KKM_PWD1);
		String pwd2 = opts.get(KKM_PWD2);
		int presenter = readInt(opts, KKM_PRESENTER, 0);
		conf = new PrtConfiguration(new KkmPrtConfiguration(type, getSerialPort(element),
				new KkmPrtOptions(prnMode, width, scroll, pwd1, pwd2, presenter)));
	}

	/**
	 * Left margin and width are read without a fallback value, unlike every other POS option. That
	 * is why generatePos always writes both.
	 */
	private void parsePos(Element element) throws ParseException {
		String type = element.getAttribute(POS_TYPE);

		Map<String, String> opts = readOptions(element);
		int leftMargin = readInt(opts, POS_LEFT_MARGIN);
		int width = readInt(opts, POS_WIDTH);
		int scroll = readInt(opts, POS_SCROLL, 0);
		int font = readInt(opts, POS_FONT, 0);
		int spacing = readInt(opts, POS_SPACING, 0);
		int eject = readInt(opts, POS_EJECT, 0);
		// An absent "encode" falls back to the PosPrinterUtils default, which generatePos in turn
		// leaves out.
		String encode = readString(opts, POS_ENCODE, PosPrinterUtils.getDefaultEncoding());
		boolean usePne = readBoolean(opts, POS_USE_PNE_SENSOR, true);
		boolean useCustomFont = readBoolean(opts, POS_CUSTOM_FONT, false);
		conf = new PrtConfiguration(new PosPrtConfiguration(type, getPort(element),
				new PosPrtOptions(leftMargin, width, scroll, font, spacing, eject, usePne, encode, useCustomFont)));
	}

	public PrtConfiguration getConfiguration() {
		return conf;
	}

	/**
	 * Only values that differ from the parseIpp defaults are written. A negative scroll is dropped
	 * here and so comes back as 0 on the next parse.
	 */
	private Node generateIpp(Document doc) {
		Element root = doc.createElement(getKey());
		IppPrtConfiguration c = conf.getIppPrtConfiguration();
		root.setAttribute(DEV_CLASS, conf.getPrtClass());
		root.setAttribute(IPP_NAME, c.getName());
		if (c.getOptions().getFontName() != null && !c.getOptions().getFontName().isEmpty()) {
			writeOption(doc, root, IPP_ATTR_FONT_NAME, c.getOptions().getFontName());
		}
		if (c.getOptions().getFontSize() != 9) {
			writeOption(doc, root, IPP_ATTR_FONT_SIZE, c.getOptions().getFontSize());
		}
		if (c.getOptions().getScroll() > 0) {
			writeOption(doc, root, IPP_ATTR_SCROLL, c.getOptions().getScroll());
		}
		return root;
	}

	private Node generatePos(Document doc) {
		Element root = doc.createElement(getKey());
		PosPrtConfiguration c = conf.getPosPrtConfiguration();
		PosPrtOptions o = c.getOptions();
		root.setAttribute(DEV_CLASS, conf.getPrtClass());
		root.setAttribute(POS_TYPE, c.getType());
		root.setAttribute("port", formatPort(c.getPort()));
		// These two are always written because parsePos reads them without a fallback value.
		writeOption(doc, root, POS_LEFT_MARGIN, Integer.toString(o.getLeftMargin()));
		writeOption(doc, root, POS_WIDTH, Integer.toString(o.getWidth()));

		// A null encoding is left out, like the default one, so both parse back as the default.
		if (o.getEncode() != null && !PosPrinterUtils.getDefaultEncoding().equals(o.getEncode())) {
			writeOption(doc, root, POS_ENCODE, o.getEncode());
		}

		if (o.getScroll() > 0) {
			writeOption(doc, root, POS_SCROLL, Integer.toString(o.getScroll()));
		}
		// Font and spacing are written for any non-zero value, including negatives, while scroll
		// and eject are written only when positive.
		if (o.getFont() != 0) {
			writeOption(doc, root, POS_FONT, Integer.toString(o.getFont()));
		}
		if (o.getSpacing() != 0) {
			writeOption(doc, root, POS_SPACING, Integer.toString(o.getSpacing()));
		}
		if (o.getEject() > 0) {
			writeOption(doc, root, POS_EJECT, Integer.toString(o.getEject()));
		}
		// default == true, !default -> false.
		if (!o.isUsePneSensor()) {
			writeOption(doc, root, POS_USE_PNE_SENSOR, Boolean.toString(o.isUsePneSensor()));
		}
		// default == false, !default -> true
		if (o.isUseCustomFont()) {
			writeOption(doc, root, POS_CUSTOM_FONT, Boolean.TRUE.toString());
		}
		return root;
	}

	/**
	 * Each option is written only when it differs from the parseKkm default: width and scroll 0,
	 * prn-mode false, presenter 0, and no password.
	 */
	private Node generateKkm(Document doc) {
		Element root = doc.createElement(getKey());
		KkmPrtConfiguration c = conf.getKkmPrtConfiguration();
		KkmPrtOptions o = c.getOptions();
		root.setAttribute(DEV_CLASS, conf.getPrtClass());
		root.setAttribute(KKM_TYPE, c.getType());
		root.setAttribute("port", formatPort(c.getPort()));
		if (o.getWidth() > 0) {
			writeOption(doc, root, KKM_WIDTH, Integer.toString(o.getWidth()));
		}
		if (o.getScroll() > 0) {
			writeOption(doc, root, KKM_SCROLL, Integer.toString(o.getScroll()));
		}
		if (o.isPrinterMode()) {
			writeOption(doc, root, KKM_PRN_MODE, Boolean.toString(o.isPrinterMode()));
		}
		// A null or empty password is left out, and either way the option is absent on the next
		// parse.
		if (o.getPassword1() != null && !o.getPassword1().isEmpty()) {
			writeOption(doc, root, KKM_PWD1, o.getPassword1());
		}
		if (o.getPassword2() != null && !o.getPassword2().isEmpty()) {
			writeOption(doc, root, KKM_PWD2, o.getPassword2());
		}
		if (o.getPresenterMode() != 0) {
			writeOption(doc, root, KKM_PRESENTER, Integer.toString(o.getPresenterMode()));
		}
		return root;
	}

	/**
	 * Serial ports use the form name:speed,databits,stopbits,parity, for example
	 * "/dev/ttys0:9600,8,1,none"; only that form is checked against the name. Any other non-empty
	 * value becomes a ParallelPort if PortScanner suggests that type, and a UsbPort otherwise.
	 */
	protected Port getPort(Element element) throws ParseException {
		String port = element.getAttribute("port");
		if (port.isEmpty()) {
			return null;
		}
		// The pattern is matched on a lower-cased copy, but the split below uses the original
		// string, so the parity text reaches Parity.valueOf in its original case.
		if (port.toLowerCase().matches("[a-z0-9/]+:\\d+,\\d,(1|1\\.5|2),(none|odd|even|mark|space)")) {
			String[] paths = port.split(":");
			String[] pr = paths[1].split(",");
			if (PortScanner.suggestType(paths[0]) != PortType.SerialPort) {
				throw new ParseException("Wrong port type, needs serial " + paths[0]);
			}
			return new SerialPort(paths[0], new SerialParams(Integer.parseInt(pr[0]), DataBits.value(pr[1]), StopBits.value(pr[2]), Parity.valueOf(pr[3])));
		}
		PortType pt = PortScanner.suggestType(port);
		if (pt == PortType.ParallelPort) {
			return new ParallelPort(port);
		}
		return new UsbPort(port);
	}

	/**
	 * Unlike getPort, this method checks no pattern before splitting. It expects the full serial
	 * form and indexes the parts by position.
	 */
	protected SerialPort getSerialPort(Element element) throws ParseException {
		String port = element.getAttribute("port");
		if (port.isEmpty()) {
			return null;
		}
		String[] paths = port.split(":");
		String[] pr = paths[1].split(",");
		if (PortScanner.suggestType(paths[0]) != PortType.SerialPort) {
			throw new ParseException("Wrong port type, needs serial " + paths[0]);
		}
		return new SerialPort(paths[0], new SerialParams(Integer.parseInt(pr[0]), DataBits.value(pr[1]), StopBits.value(pr[2]), Parity.valueOf(pr[3])));
	}

	/**
	 * Produces the same string form that getPort and getSerialPort read. Serial ports get speed,
	 * data-bit code, stop-bit name and parity appended. Other ports give only their name, and a
	 * null port gives an empty string, which getPort reads back as null.
	 */
	protected String formatPort(Port port) {
		if (port != null) {
			if (port.getType() == PortType.SerialPort) {
				SerialPort p = (SerialPort) port;
				return p.getName() + ":" + p.getParams().getSpeed() + "," + p.getParams().getDataBits().getCode() + ","
						+ p.getParams().getStopBits().getName() + "," + p.getParams().getParity();
			}
			return port.getName();
		}
		return "";
	}
}
