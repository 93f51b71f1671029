/*
 * Configuration section keyed "barcode": parse reads the enable flag, driver type and serial port
 * through the SerialDeviceSection helpers into a BarConfiguration, and generate writes that
 * configuration back through the base class.
 */
package ru.torteza.hdw.dev.barcode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class BarSection extends SerialDeviceSection {

    /**
     * Stays null until it is set by the constructor or by parse.
     */
    private BarConfiguration conf;

    public BarSection() {}

    public BarSection(BarConfiguration conf) {
        this.conf = conf;
    }

    @Override
    public String getKey() {
        return "barcode";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        // Options are always a fresh BarOptions, since no option elements are read here.
        conf = new BarConfiguration(enable, type, port, new BarOptions());
    }

    @Override
    public Element generate(Document doc) {
        return generate(doc, conf);
    }

    @Override
    protected void generateOptions(Document doc, Element root) {}

    public BarConfiguration getConfiguration() {
        return conf;
    }
}
