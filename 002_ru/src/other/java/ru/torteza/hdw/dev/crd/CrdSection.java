/*
 * Reads and writes the "cardreader" configuration section. parse builds a CrdConfiguration from
 * the element's enable flag, driver and port, and generate writes the held configuration back
 * through the base class. generateOptions adds nothing, so reader options are never written out,
 * and parse always attaches default CardReaderOptions.
 */
package ru.torteza.hdw.dev.crd;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class CrdSection extends SerialDeviceSection {


    private CrdConfiguration crdConf;

    /**
     * With this constructor, the configuration stays null until parse is called.
     */
    public CrdSection() {
    }
    
    public CrdSection(CrdConfiguration crdConf) {
        this.crdConf = crdConf;
    }

    public CrdConfiguration getConfiguration() {
        return crdConf;
    }

    @Override
    protected void generateOptions(Document dcmnt, Element elmnt) {
    }
    @Override
    public String getKey() {
        return "cardreader";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        crdConf = new CrdConfiguration(enable, type, port, new CardReaderOptions());
    }


    @Override
    public Node generate(Document dcmnt) {
       return generate(dcmnt, crdConf);
    }
}
