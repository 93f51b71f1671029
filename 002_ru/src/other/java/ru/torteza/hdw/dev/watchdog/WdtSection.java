/*
 * Converts between the "watchdog" configuration element and WdtConfiguration. parse reads enable,
 * driver type and serial port through inherited helpers. generate passes the stored configuration
 * to the base class, and generateOptions adds nothing.
 */
package ru.torteza.hdw.dev.watchdog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class WdtSection extends SerialDeviceSection {

    private WdtConfiguration wdt;

    public WdtSection() {

    }

    public WdtSection(WdtConfiguration wdt) {
        // A null configuration is accepted here, unlike SnrSection.
        this.wdt = wdt;
    }

    @Override
    public String getKey() {
        return "watchdog";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);

        wdt = new WdtConfiguration(enable, type, port);
    }

    @Override
    public Element generate(Document doc) {
        return generate(doc, wdt);
    }

    /**
     * Watchdog sections carry no extra option children.
     */
    @Override
    public void generateOptions(Document doc, Element root) {
    }

    public WdtConfiguration getConfiguration() {
        return wdt;
    }
}
