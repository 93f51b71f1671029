/*
 * Maps the "posterminal" configuration section to a PosTerminalConfiguration. parse reads the
 * enable flag and the serial port from the element and builds the configuration. generate writes
 * that configuration back through the inherited generate method. The no-argument constructor
 * leaves the configuration null until parse runs.
 */
package ru.torteza.cards.v2.posterminal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.ParseException;
import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class PosTerminalSection extends SerialDeviceSection {

    /**
     * Replaced on each parse call. Stays null if the no-argument constructor was used and parse
     * has not run.
     */
    private PosTerminalConfiguration posTerminalConfiguration;

    public PosTerminalSection() {
    }

    public PosTerminalSection(PosTerminalConfiguration posTerminalConfiguration) {
        this.posTerminalConfiguration = posTerminalConfiguration;
    }

    @Override
    protected void generateOptions(Document dcmnt, Element elmnt) {
        //nothing
    }

    @Override
    public String getKey() {
        return "posterminal";
    }

    @Override
    public void parse(Element elmnt) throws ParseException {
        boolean enable = getEnable(elmnt);
        SerialPort port = getSerialPort(elmnt);
        // Only the enable flag and the port come from the element; the type is always passed as an
        // empty string.
        posTerminalConfiguration = new PosTerminalConfiguration(enable, "" , port);
    }

    @Override
    public Node generate(Document dcmnt) {
        // If parse has not run and no configuration was given, this passes null to the inherited
        // generate.
        return generate(dcmnt, posTerminalConfiguration);
    }

    public PosTerminalConfiguration getConfiguration() {
        return posTerminalConfiguration;
    }
    
}
