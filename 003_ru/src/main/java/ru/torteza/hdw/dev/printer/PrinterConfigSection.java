/*
 * Converts the "printer" element of the "hardware" configuration group into a PrtConfiguration and
 * back. read picks a loader from the element's class attribute ("ipp", "pos" or "kkm"). Each
 * loader reads attributes and the child option map, then replaces the single config field.
 * generate dispatches on that stored configuration's class to a builder that writes the attributes
 * and, for most options, only values that differ from the loader's defaults, so reading the output
 * back gives the same settings. generate needs config set first, either by read or by the private
 * constructor.
 */
package ru.torteza.hdw.dev.printer;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;
import ru.torteza.hdw.dev.printer.ipp.IppConfiguration;
import ru.torteza.hdw.dev.printer.ipp.IppOptions;
import ru.torteza.hdw.dev.printer.kkm.KkmConfiguration;
import ru.torteza.hdw.dev.printer.kkm.KkmOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrtConfiguration;
import ru.torteza.hdw.dev.printer.pos.PrinterEncodings;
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

public final class PrinterConfigSection extends OptionSection {

    private static final String ATTR_CLASS = "class";
    private static final String ATTR_NAME = "name";

    private static final String FONT_SIZE = "font-size";
    private static final String FONT_NAME = "font-name";
    /**
     * The same "scroll" key is used for every printer class; SCROLL_POS and SCROLL_KKM hold the
     * same text.
     */
    private static final String SCROLL_IPP = "scroll";

    // Типы используемых принтеров для pos
    private static final String TYPE_ATTR = "type";

    private static final String LEFT_MARGIN = "left-margin";
    /**
     * Despite the name, buildPos and loadPos use this key for the POS width; it is the same
     * "width" text as WIDTH_KKM.
     */
    private static final String WIDTH_IPP = "width";
    private static final String SCROLL_POS = "scroll";
    private static final String FONT = "font";
    private static final String USE_CUSTOM_FONT = "use-custom-font";
    private static final String SPACING = "spacing";
    private static final String EJECT = "eject";
    private static final String ENCODE = "encode";
    private static final String USE_PNE_SENSOR = "use-pne-sensor";
    private static final String TYPE_KKM = "type";
    private static final String PRN_MODE = "prn-mode";
    private static final String WIDTH_KKM = "width";
    private static final String SCROLL_KKM = "scroll";
    /**
     * The two password keys map, in order, to the admin and operator passwords of KkmOptions;
     * buildKkm writes them from getAdminPassword and getOperatorPassword.
     */
    private static final String PASSWORD1 = "password1";
    private static final String PASSWORD2 = "password2";
    private static final String PRESENTER = "presenter";


    /**
     * Stays null after the public constructor until read runs; generate and the build methods
     * dereference it without a check.
     */
    private PrtConfiguration config;

    /**
     * Used before read, which fills config from XML.
     */
    public PrinterConfigSection() {
    }

    private PrinterConfigSection(PrtConfiguration config) {
        if (config == null)
            throw new NullPointerException("PrtConfiguration is null");
        this.config = config;
    }

    @Override
    public final String getGroup() {
        return "hardware";
    }

    @Override
    public final String getKey() {
        // Also used as the element name that every build method creates, so generated nodes are
        // always named "printer".
        return "printer";
    }

    @Override
    public final void read(Element element) throws ParseException {
        // getAttribute returns an empty string for a missing attribute, so an absent class reaches
        // the ParseException with an empty name. The comparison is case-sensitive, so "POS" is
        // rejected too.
        String prtClass = element.getAttribute("class");
        if ("ipp".equals(prtClass)) {
            loadIpp(element);
        }
        else if ("pos".equals(prtClass)) {
            loadPos(element);
        }
        else if ("kkm".equals(prtClass)) {
            loadKkm(element);
        }
        else throw new ParseException("Wrong printer class: " + prtClass);
    }

    @Override
    public final Node generate(Document doc) {
        // An unknown class makes this return null rather than throw, unlike read.
        String prtClass = getConfig().getPrtClass();
        if ("pos".equals(prtClass)) {
            return buildPos(doc);
        }
        else if ("ipp".equals(prtClass)) {
            return buildIpp(doc);
        }
        else if ("kkm".equals(prtClass)) {
            return buildKkm(doc);
        }
        else return null;
    }

    // Чтение настроечной секции для IPP
    private void loadIpp(Element element) {
        String name = element.getAttribute(ATTR_NAME);
        Map<String, String> options = readOptions(element);
        // The defaults 9, "" and 0 are the same values buildIpp leaves out, so a default IPP
        // section generates only the class and name attributes.
        int fontSize = readInt(options, FONT_SIZE, 9);
        String fontName = readString(options, FONT_NAME, "");
        int scroll = readInt(options, SCROLL_IPP, 0);
        config = new PrtConfiguration(new IppConfiguration(name, new IppOptions(fontSize, fontName, scroll)));
    }

    // Чтение настроечной секции для KKM
    private void loadKkm(Element element) throws ParseException {
        String type = element.getAttribute(TYPE_ATTR);
        Map<String, String> options = readOptions(element);
        boolean prnMode = readBoolean(options, PRN_MODE, false);
        int width = readInt(options, WIDTH_KKM, 0);
        int scroll = readInt(options, SCROLL_KKM, 0);
        // The passwords have no default: a missing option leaves null, which buildKkm then skips
        // when writing.
        String password1 = options.get(PASSWORD1);
        String password2 = options.get(PASSWORD2);
        int presenter = readInt(options, PRESENTER, 0);
        // KKM accepts only a serial port: parseSerialPort either returns null for an empty
        // attribute or a SerialPort, or throws.
        config = new PrtConfiguration(new KkmConfiguration(type, parseSerialPort(element), new KkmOptions(prnMode, width, scroll, password1, password2, presenter)));
    }

    //Чтение настроечной секции для POS
    private void loadPos(Element element) throws ParseException {
        String type = element.getAttribute(TYPE_ATTR);
        Map<String, String> options = readOptions(element);
        // leftMargin and width use readInt without a default; buildPos always writes both, so they
        // are present in any generated POS section.
        int leftMargin = readInt(options, LEFT_MARGIN);
        int width = readInt(options, WIDTH_IPP);
        int scroll = readInt(options, SCROLL_POS, 0);
        int font = readInt(options, FONT, 0);
        int spacing = readInt(options, SPACING, 0);
        int eject = readInt(options, EJECT, 0);
        // The default encoding comes from PrinterEncodings at read time; buildPos omits the option
        // when it equals that same value.
        String encode = readString(options, ENCODE, PrinterEncodings.getEncoding());
        // The pne sensor defaults to on, so buildPos only writes this option when it is false.
        boolean usePne = readBoolean(options, USE_PNE_SENSOR, true);
        boolean useCustomFont = readBoolean(options, USE_CUSTOM_FONT, false);
        config = new PrtConfiguration(new PosPrtConfiguration(type, parsePort(element),
                        new PosPrintOptions(leftMargin, width, scroll, font, spacing, eject,
                                usePne, encode, useCustomFont)));
    }

    private PrtConfiguration getConfig() {
        return config;
    }

    private Node buildIpp(Document doc) {
        Element printerElement = doc.createElement(getKey());
        IppConfiguration configIpp = getConfig().getIppPrtConfiguration();
        printerElement.setAttribute(ATTR_CLASS, getConfig().getPrtClass());
        printerElement.setAttribute(ATTR_NAME, configIpp.name());
        // Options are written only when they differ from loadIpp's defaults: a non-empty font
        // name, a size other than 9, a scroll above 0.
        if (configIpp.options().fontName() != null && !configIpp.options().fontName().isEmpty()) {
            writeOption(doc, printerElement, FONT_NAME, configIpp.options().fontName());
        }
        if (configIpp.options().fontSize() != 9) {
            writeOption(doc, printerElement, FONT_SIZE, configIpp.options().fontSize());
        }
        if (configIpp.options().scroll() > 0) {
            writeOption(doc, printerElement, SCROLL_IPP, configIpp.options().scroll());
        }
        return printerElement;
    }


    private Node buildPos(Document doc) {
        Element printerElement = doc.createElement(getKey());
        PosPrtConfiguration configPos = getConfig().getPosPrtConfiguration();
        PosPrintOptions options = configPos.getOptions();
        printerElement.setAttribute(ATTR_CLASS, getConfig().getPrtClass());
        printerElement.setAttribute(TYPE_ATTR, configPos.getType());
        // A null port becomes "" in formatPort, and parsePort maps an empty attribute back to
        // null.
        printerElement.setAttribute("port", formatPort(configPos.getPort()));

        writeOption(doc, printerElement, LEFT_MARGIN, Integer.toString(options.getLeftMargin()));
        writeOption(doc, printerElement, WIDTH_IPP, Integer.toString(options.getWidth()));
        // A null encoding is left out as well as the default one, so both read back as the
        // PrinterEncodings default.
        if (options.getEncode() != null && !PrinterEncodings.getEncoding().equals(options.getEncode())) {
            writeOption(doc, printerElement, ENCODE, options.getEncode());
        }
        if (options.getScroll() > 0) {
            writeOption(doc, printerElement, SCROLL_POS, Integer.toString(options.getScroll()));
        }
        // font and spacing are written for any non-zero value, including negatives, while scroll
        // and eject are written only when positive.
        if (options.getFont() != 0) {
            writeOption(doc, printerElement, FONT, Integer.toString(options.getFont()));
        }
        if (options.getSpacing() != 0) {
            writeOption(doc, printerElement, SPACING, Integer.toString(options.getSpacing()));
        }
        if (options.getEject() > 0) {
            writeOption(doc, printerElement, EJECT, Integer.toString(options.getEject()));
        }
        if (!options.getUsePneSensor()) {
            writeOption(doc, printerElement, USE_PNE_SENSOR, Boolean.toString(options.getUsePneSensor()));
        }
        if (options.getUseCustomFont()) {
            writeOption(doc, printerElement, USE_CUSTOM_FONT, Boolean.TRUE.toString());
        }
        return printerElement;
    }

    private Node buildKkm(Document doc) {
        Element printerElement = doc.createElement(getKey());
        KkmConfiguration configKkm = getConfig().getKkmPrtConfiguration();
        KkmOptions options = configKkm.getOptions();
        printerElement.setAttribute(ATTR_CLASS, getConfig().getPrtClass());
        printerElement.setAttribute(TYPE_ATTR, configKkm.getType());
        printerElement.setAttribute("port", formatPort(configKkm.getPort()));
        // Width and scroll are written only when above 0; loadKkm reads a missing value as 0.
        if (options.getWidth() > 0) {
            writeOption(doc, printerElement, WIDTH_KKM, Integer.toString(options.getWidth()));
        }

        if (options.getScroll() > 0) {
            writeOption(doc, printerElement, SCROLL_KKM, Integer.toString(options.getScroll()));
        }
        if (options.isPrinterMode()) {
            writeOption(doc, printerElement, PRN_MODE, Boolean.toString(options.isPrinterMode()));
        }
        if (options.getAdminPassword() != null && !options.getAdminPassword().isEmpty()) {
            writeOption(doc, printerElement, PASSWORD1, options.getAdminPassword());
        }
        if (options.getOperatorPassword() != null && !options.getOperatorPassword().isEmpty()) {
            writeOption(doc, printerElement, PASSWORD2, options.getOperatorPassword());
        }
        if (options.getPresenterMode() != 0) {
            writeOption(doc, printerElement, PRESENTER, Integer.toString(options.getPresenterMode()));
        }
        return printerElement;
    }


    /**
     * Builds a port of the matching type from the "port" attribute, returning null when it is
     * empty.
     */
    private static Port parsePort(Element element) throws ParseException {
        String portOption = element.getAttribute("port");
        if (portOption.isEmpty()) {
            return null;
        }
        // Последовательный порт: имя:скорость,биты данных,стоп-биты,чётность
        else if (portOption.toLowerCase().matches("[a-z0-9/]+:\\d+,\\d,(1|1\\.5|2),(none|odd|even|mark|space)")) {
            // The pattern allows no ':' in the name, so this split always gives exactly two parts.
            String[] params = portOption.split(":");
            String[] encParam = params[1].split(",");
            // A string in serial format whose name is not detected as a serial port is rejected
            // rather than treated as USB or parallel.
            if (PortScanner.detectPortType(params[0]) == PortType.SerialPort) {
                return new SerialPort(params[0],
                        new SerialParams(
                                Integer.parseInt(encParam[0]),
                                DataBits.value(encParam[1]),
                                StopBits.value(encParam[2]),
                                Parity.valueOf(encParam[3])));
            }
            else {
                throw new ParseException("Wrong port type, needs serial " + params[0]);
            }
        }
        else {
            // Any non-serial string detected as parallel becomes a ParallelPort; every other type,
            // including unknown ones, becomes a UsbPort.
            PortType portType = PortScanner.detectPortType(portOption);
            return portType == PortType.ParallelPort
                    ? new ParallelPort(portOption)
                    : new UsbPort(portOption);
        }
    }

    /**
     * Assumes the same name:speed,databits,stopbits,parity layout as parsePort but splits it
     * without the pattern check. It throws ParseException only when the name is not detected as
     * serial.
     */
    private static SerialPort parseSerialPort(Element element) throws ParseException {
        String portOption = element.getAttribute("port");
        if (portOption.isEmpty()) return null;
        String[] params = portOption.split(":");
        String[] serialParam = params[1].split(",");
        if (PortScanner.detectPortType(params[0]) == PortType.SerialPort) {
            return new SerialPort(params[0],
                    new SerialParams(
                            Integer.parseInt(serialParam[0]),
                            DataBits.value(serialParam[1]),
                            StopBits.value(serialParam[2]),
                            Parity.valueOf(serialParam[3]))
            );
        }
        else {
            throw new ParseException("Wrong port type, needs serial " + params[0]);
        }
    }


    /**
     * Produces the port attribute that parsePort and parseSerialPort read. Serial ports are joined
     * as name:speed,databits,stopbits,parity from the data-bits code and stop-bits name. Other
     * ports give just their name, and null gives "".
     */
    private static String formatPort(Port port) {
        if (port != null) {
            if (port.getType() == PortType.SerialPort) {
                SerialPort serial = (SerialPort) port;
                return serial.getName() + ":" + serial.getParams().getSpeed() + ","
                        + serial.getParams().getDataBits().getCode() + ","
                        + serial.getParams().getStopBits().getName() + ","
                        + serial.getParams().getParity();
            }
            else return port.getName();
        }
        else return "";
    }
}
