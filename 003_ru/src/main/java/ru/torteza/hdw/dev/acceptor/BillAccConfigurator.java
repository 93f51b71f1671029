/*
 * Reads the bill-acc configuration element into a BillAccConfiguration and writes it back out as a
 * DOM node. read must run before generate, since the acceptor field stays null until then.
 */
package ru.torteza.hdw.dev.acceptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

/**
 * Имплементация {@code HardwareSection} для секции &lt;bill-acc&gt;
 * конфигурации.
 *
 */
public final class BillAccConfigurator extends HardwareSection {

    private BillAccConfiguration acceptor;

    public BillAccConfigurator() {
    }

    private BillAccConfigurator(BillAccConfiguration acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public final String getKey() {
        return "bill-acc";
    }

    @Override
    public final void read(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        // readOptions runs on the same element before the configuration is built; the coin
        // acceptor section has no such step.
        readOptions(element);
        this.acceptor = new BillAccConfiguration(enable, type, port);
    }

    private Element toElement(Document doc) {
        return generate(doc, acceptor);
    }

    /**
     * Writes no option children for this section.
     */
    @Override
    public final void generateOptions(Document doc, Element root) {
    }

    private BillAccConfiguration getAcceptor() {
        return acceptor;
    }

    @Override
    public final Node generate(Document document) {
        return generate(document, acceptor);
    }

}
