/*
 * Configuration section keyed "coin-acc": parse reads the enable flag, driver and serial port into
 * a CvrConfiguration, and generate writes it back through the base class.
 */
package ru.torteza.hdw.dev.cashacc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class CvrSection extends SerialDeviceSection {

    /**
     * Stays null until it is set by the constructor or by parse.
     */
    private CvrConfiguration cac;

    public CvrSection() {}

    public CvrSection(CvrConfiguration cac) {
        this.cac = cac;
    }

    @Override
    public String getKey() {
        return "coin-acc";
    }

    @Override
    public Element generate(Document doc) {
        return generate(doc, cac);
    }

    @Override
    protected void generateOptions(Document doc, Element root) {}

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        cac = new CvrConfiguration(enable, type, port);
    }

    public CvrConfiguration getConfiguration() {
        return cac;
    }

}
