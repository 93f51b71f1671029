/*
 * Configuration section under the key io-controller. parse reads the enable flag, driver type and
 * serial port from an XML element into an IocConfiguration, and generate writes that configuration
 * back through the inherited generate. No extra options are written.
 */
package ru.torteza.hdw.dev.ioc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class IocSection extends SerialDeviceSection {
    private IocConfiguration iocConf;

    /**
     * Leaves the configuration null until parse is called.
     */
    public IocSection() {

    }

    public IocSection(IocConfiguration iocConf) {
        this.iocConf = iocConf;
    }

    public IocConfiguration getConfiguration() {
        return iocConf;
    }

    @Override
    protected void generateOptions(Document dcmnt, Element elmnt) {
    }

    @Override
    public String getKey() {
        return "io-controller";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        iocConf = new IocConfiguration(enable, type, port);
    }

    @Override
    public Node generate(Document dcmnt) {
        return generate(dcmnt, iocConf);
    }
}
