/*
 * Maps the "barcode" section of the hardware XML configuration to a BarcodeConfiguration and back.
 * read takes the enable flag, driver and serial port through HardwareSection helpers and attaches
 * fresh default scanner options. generate writes the held configuration, so on an instance made
 * with the public constructor read must run first, otherwise the configuration passed on is null.
 * No scanner-specific options are written.
 */
package ru.torteza.hdw.dev.barcode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class BarcodeConfigurator extends HardwareSection
{

    private BarcodeConfiguration configuration;

    public BarcodeConfigurator()
    {
    }

    private BarcodeConfigurator(BarcodeConfiguration conf)
    {
        configuration = conf;
    }

    @Override
    public final String getKey()
    {
        // Names the XML section this configurator handles.
        return "barcode";
    }

    @Override
    public final void read(Element element)
    {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        // Options are not read from the element, and each call replaces the previous
        // configuration.
        configuration = new BarcodeConfiguration(enable, type, port, new BarcodeScannerOptions());
    }

    private Element generateElement(Document doc)
    {
        return generate(doc, configuration);
    }

    @Override
    protected final void generateOptions(Document doc, Element root)
    {
        // Writes nothing, since scanner options have no XML form here.
        ;
    }

    private BarcodeConfiguration getConfiguration()
    {
        return configuration;
    }

    @Override
    public final Node generate(Document document)
    {
        return generate(document, configuration);
    }
}
