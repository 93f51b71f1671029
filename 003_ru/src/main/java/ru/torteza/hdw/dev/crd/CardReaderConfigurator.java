/*
 * Maps the "cardreader" XML configuration section to a CrdConfiguration. read takes the enable
 * flag, driver type and serial port through HardwareSection helpers, then adds an empty
 * CardReaderOptions2 and the optional logical-name attribute. generate passes the stored
 * configuration to the base class's generate.
 */
package ru.torteza.hdw.dev.crd;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class CardReaderConfigurator extends HardwareSection {

    private CrdConfiguration configuration;

    /**
     * configuration stays null until read runs, so getConfiguration returns null before that.
     */
    public CardReaderConfigurator() {
    }

    private CardReaderConfigurator(CrdConfiguration crdConf) {
        configuration = crdConf;
    }

    public final CrdConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected final void generateOptions(Document doc, Element el) {
    }

    @Override
    public final String getKey() {
        return "cardreader";
    }

    @Override
    public final void read(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);

        configuration = new CrdConfiguration(enable, type, port, new CardReaderOptions2());
        // hasAttribute is checked first because DOM getAttribute gives an empty string, not null,
        // for a missing attribute; absence is kept as null here.
        configuration.setLogicalName(element.hasAttribute("logical-name") ? element.getAttribute("logical-name") : null);
    }

    @Override
    public final Node generate(Document doc) {
        return generate(doc, configuration);
    }
}
