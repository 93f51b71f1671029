/*
 * Reads and writes the hardware/sensor option section as an XML element. read turns the active,
 * driver and port attributes into a SensorConfiguration, and generate writes a stored
 * configuration back as an element with the same attribute names. The port text picks the Port
 * subtype in parsePort, and a serial port needs a full parameter suffix. After the public
 * constructor, generate returns null until read has run.
 */
package ru.torteza.hdw.dev.sensor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.OptionSection;
import ru.torteza.config.ParseException;
import ru.torteza.io.Port;
import ru.torteza.io.PortScanner;
import ru.torteza.io.PortType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.usb.UsbPort;

public final class SensorConfigParser extends OptionSection{
    private SensorConfiguration configuration;

    public SensorConfigParser() {
    }

    /**
     * Rejects null; only the public constructor leaves configuration unset.
     */
    private SensorConfigParser(SensorConfiguration configuration) {
        if (configuration == null){
            throw new NullPointerException("SensorConfiguration is null");
        }else{
            this.configuration = configuration;
        }

    }

    public final String getGroup(){ return "hardware";}

    public final String getKey(){ return "sensor";}


    @Override
    public final void read(final Element element) throws ParseException {
        final boolean enable = getEnable(element);
        final String drvName = getDriver(element);
        Port port = parsePort(element);
        // Options are always a fresh, empty SensorOptions; nothing in the element feeds them.
        configuration = new SensorConfiguration(
                enable,
                drvName,
                port,
                new SensorOptions()
        );
    }

    @Override
    protected final String getDriver(final Element element) {
        return element.getAttribute("driver");
    }

    @Override
    protected final boolean getEnable(final Element element) {
        // true is passed as readBoolean's fallback for the active attribute.
        return readBoolean(element.getAttribute("active"), true);
    }


    @Override
    public final Node generate(final Document doc){
        if (configuration != null){
            Element cnfg = doc.createElement(getKey());
            cnfg.setAttribute("active", Boolean.toString( configuration.isEnabled()));
            cnfg.setAttribute("driver", configuration.getDriver());
            // A null port, which read produces for an empty port attribute, leaves the port
            // attribute off, so a later read gives null again.
            if (configuration.getPort() != null){
                cnfg.setAttribute("port", configuration.getPort().asStr());
            }
            return cnfg;
        }else{
            return null;
        }
    }

    private SensorConfiguration getConfiguration() {
        return configuration;
    }

    private static Port parsePort(Element e) throws ParseException {
        String s;
        // DOM getAttribute returns an empty string for a missing attribute, so absent and empty
        // both mean no port.
        if ((s = e.getAttribute("port")).isEmpty()) {
            return null;
        }
        else {
            // Serial form is name:baud,databits,stopbits,parity, matched in lower case; for
            // example "com1:9600,8,1,none" splits into pr = [com1, "9600,8,1,none"] and pr2 =
            // [9600, 8, 1, none].
            if (s.toLowerCase().matches("[a-z0-9/]+:\\d+,\\d,\\d,(none|odd|even|mark|space)")) {
                final String[] pr = s.split(":"), pr2 = pr[1].split(",");

                // A string in serial form whose name is not detected as a serial port is an error,
                // not a fallback to another port type.
                if (PortScanner.detectPortType(pr[0]) == PortType.SerialPort ) {
                    return new SerialPort(pr[0], new SerialParams(
                            Integer.parseInt(pr2[0]),
                            DataBits.value(pr2[1]),
                            StopBits.value(pr2[2]),
                            Parity.valueOf(pr2[3])
                            )
                    );
                }
                else{
                    throw new ParseException("Wrong port type, needs serial " + pr[0]);
                }
            }
            else {
                final PortType type;
                // Anything not in serial form becomes a parallel port if detectPortType says so,
                // and a USB port in every other case.
                if ( (type = PortScanner.detectPortType(s)) == PortType.ParallelPort ){
                    return new ParallelPort(s);
                }
                else{
                    return new UsbPort(s);
                }
            }
        }
    }
}
