/*
 * Configuration section keyed "bill-acc": parse reads the enable flag, driver and serial port into
 * a BvrConfiguration, and generate writes it back through the base class without options.
 */
package ru.torteza.hdw.dev.cashacc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class BvrSection extends SerialDeviceSection {

    /**
     * Stays null until it is set by the constructor or by parse.
     */
    private BvrConfiguration bac;

    public BvrSection() {}

    public BvrSection(BvrConfiguration bac) {
        this.bac = bac;
    }

    @Override
    public String getKey() {
        return "bill-acc";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);

        // readOptions runs on the element before the configuration is built; its result is not
        // kept, because BvrConfiguration takes no options.
        readOptions(element);

        bac = new BvrConfiguration(enable, type, port);
    }

    @Override
    public Element generate(Document doc) {
        return generate(doc, bac);
    }

    @Override
    public void generateOptions(Document doc, Element root) {}

    public BvrConfiguration getConfiguration() {
        return bac;
    }

}
