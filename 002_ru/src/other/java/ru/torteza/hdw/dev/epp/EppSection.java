/*
 * Maps the "pinpad" element of the configuration XML to an EppConfiguration and back. parse
 * rebuilds the configuration from the element's enable flag, driver, serial port and option map;
 * generate hands it to the inherited serial-device writer, and generateOptions emits the single
 * complete-length option.
 */
package ru.torteza.hdw.dev.epp;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class EppSection  extends SerialDeviceSection{

    public static final String COMPLETE_LEN = "complete-length";
    
    private EppConfiguration eppConf;

    public EppSection() {
    }

    public EppSection(EppConfiguration eppConf) {
        this.eppConf = eppConf;
    }
    
    public EppConfiguration getConfiguration() {
        return eppConf;
    }

    @Override
    protected void generateOptions(Document doc, Element el) {
        Element opt = doc.createElement("option");
        opt.setAttribute("key", COMPLETE_LEN);
        // eppConf must be set, through parse or the one-argument constructor, before any
        // generation.
        opt.setAttribute("value", Integer.toString(eppConf.getEppOptions().getCompleteLength()));
        el.appendChild(opt);
    }

    @Override
    public String getKey() {
        return "pinpad";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        Map<String, String> opt = readOptions(element);
        // A missing complete-length option passes 0 to readInt as the default.
        eppConf = new EppConfiguration(enable, type, port, 
                new EppOptions(readInt(opt, COMPLETE_LEN, 0)));
    }

    @Override
    public Node generate(Document dcmnt) {
        return generate(dcmnt, eppConf);
    }
    
}
