/*
 * Reads the coin-acc configuration element into a CoinAccConfiguration and turns it back into a
 * DOM node through the inherited generate helper. read has to run first, because until then the
 * acceptor field is null.
 */
package ru.torteza.hdw.dev.acceptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

/**
 * Имплементация {@code HardwareSection} для секции &lt;coin-acc&gt;
 * конфигурации.
 */
public final class CoinAccConfigurator extends HardwareSection {

    private CoinAccConfiguration acceptor;

    public CoinAccConfigurator() {
    }

    private CoinAccConfigurator(CoinAccConfiguration acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public final String getKey() {
        return "coin-acc";
    }

    private Element toElement(Document doc) {
        return generate(doc, acceptor);
    }

    /**
     * No option elements are generated.
     */
    @Override
    protected final void generateOptions(Document doc, Element root) {
    }

    @Override
    public final void read(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        // Unlike the bill acceptor section, no options are read, so only the enable flag, driver
        // and port are kept.
        this.acceptor = new CoinAccConfiguration(enable, type, port);
    }

    private CoinAccConfiguration getAcceptor() {
        return acceptor;
    }

    @Override
    public final Node generate(Document document) {
        return generate(document, acceptor);
    }

}
