/*
 * Maps the "bill-disp" section of the hardware XML configuration to a BillDispenserConfiguration
 * and back. read takes the enable flag, driver and serial port through HardwareSection helpers and
 * attaches empty dispenser options. generate writes the held configuration, which stays null until
 * read has run on an instance made with the public constructor. No dispenser options are written.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

public final class BillDispenserConfigurator extends HardwareSection
{

    private BillDispenserConfiguration configuration;

    public BillDispenserConfigurator()
    {
    }

    private BillDispenserConfigurator(BillDispenserConfiguration conf)
    {
        configuration = conf;
    }

    @Override
    public final String getKey()
    {
        return "bill-disp";
    }


    private Element generateElement(Document doc)
    {
        return generate(doc, configuration);
    }

    @Override
    protected final void generateOptions(Document doc, Element root)
    {
    }

    @Override
    public final void read(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        // Each call replaces the previous configuration.
        configuration = new BillDispenserConfiguration(enable, type, port, new BillDispenserOptions());
    }

    private BillDispenserConfiguration getConfiguration()
    {
        return configuration;
    }

    @Override
    public final Node generate(Document document)
    {
        return generate(document, configuration);
    }

}
