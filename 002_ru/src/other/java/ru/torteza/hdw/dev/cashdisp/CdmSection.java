package ru.torteza.hdw.dev.cashdisp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

/**
 * Same parsing and output as the bill dispenser section, but stored under the key coin-disp. Both
 * sections produce a CdmConfiguration with empty CdmOptions.
 */
public class CdmSection extends SerialDeviceSection {

    /**
     * This is null until the constructor that takes a configuration is used or parse is called.
     */
    private CdmConfiguration cc;

    public CdmSection() {
    }

    public CdmSection(final CdmConfiguration cc) {
        this.cc = cc;
    }

    @Override
    public String getKey() {
        return "coin-disp";
    }

    public Element generate(Document doc) {
        return generate(doc, cc);
    }

    @Override
    protected void generateOptions(Document doc, Element root) {
    }

    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        final CdmOptions co = new CdmOptions();
        cc = new CdmConfiguration(enable, type, port, co);
    }

    public CdmConfiguration getConfiguration() {
        return cc;
    }
}
