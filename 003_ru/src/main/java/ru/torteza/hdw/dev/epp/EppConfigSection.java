/*
 * Maps the "pinpad" hardware section to and from XML. read collects the enable flag, driver,
 * serial port and option map through HardwareSection helpers and builds an EppConfiguration.
 * generate and generateOptions write it back, adding the complete-length option. The configuration
 * field is set only by read or the private constructor, so generating before either has run fails
 * on null.
 */
package ru.torteza.hdw.dev.epp;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class EppConfigSection extends HardwareSection {

    private EppConfiguration eppConfiguration;
    private static String completeLengthKey = "complete-length";

    public EppConfigSection() {
    }
    
    @SuppressWarnings("unused")
    private EppConfigSection(EppConfiguration eppConf) {
        this.eppConfiguration = eppConf;
    }

    public final EppConfiguration getEppConfiguration() {
        return eppConfiguration;
    }

    @Override
    protected final void generateOptions(Document doc, Element parent) {
        Element el = doc.createElement("option");
        el.setAttribute("key", completeLengthKey);
        el.setAttribute("value", Integer.toString(eppConfiguration
                .getEppOptions().getCompleteLength()));
        parent.appendChild(el);
    }

    @Override
    public final String getKey() {
        return "pinpad";
    }

    @Override
    public final void read(Element element) {
        boolean enable = getEnable(element);
        String driver = getDriver(element);
        SerialPort port = getSerialPort(element);
        Map<String, String> options = readOptions(element);
        // A missing complete-length reads as 0, and values outside 0..12 make EppOptions2 throw
        // IllegalArgumentException.
        EppOptions2 eppOptions = new EppOptions2(readInt(options,
                completeLengthKey, 0));
        eppConfiguration = new EppConfiguration(enable, driver, port, eppOptions);
        // The logical name stays null, not an empty string, when the attribute is absent.
        eppConfiguration.setLogicalName(element.hasAttribute("logical-name") ? element.getAttribute("logical-name") : null);
    }

    @Override
    public final Node generate(Document doc) {
        return generate(doc, eppConfiguration);
    }
}
