/*
 * Configuration section under the key modem that reads and writes a ModConfiguration. parse takes
 * the enable flag, driver type and serial port plus two options, check-balance and ussd. generate
 * writes the configuration back through the inherited generate, and generateOptions adds the same
 * two options, so a parsed section writes out the values it read.
 */
package ru.torteza.hdw.dev.modem;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.torteza.config.SerialDeviceSection;
import ru.torteza.io.serial.SerialPort;

public class ModSection extends SerialDeviceSection {

    private static final String CHECK_BALANCE = "check-balance";
    private static final String USSD = "ussd";

    private ModConfiguration conf;

    /**
     * Leaves conf null, so generate and generateOptions need parse or the other constructor first.
     */
    public ModSection() {

    }

    public ModSection(ModConfiguration conf) {
        this.conf = conf;
    }

    @Override
    public String getKey() {
        return "modem";
    }

    @Override
    public void parse(Element element) {
        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);

        // A missing check-balance option defaults to true and a missing ussd to the empty string.
        Map<String, String> opt = readOptions(element);
        conf = new ModConfiguration(enable, type, port,
                new ModOptions(
                        readBoolean(opt, CHECK_BALANCE, true),
                        readString(opt, USSD, "")));
    }

    @Override
    public Element generate(Document doc) {
        return generate(doc, conf);
    }

    @Override
    protected void generateOptions(Document doc, Element root) {
        writeOption(doc, root, CHECK_BALANCE, Boolean.toString(conf.getOptions().isCheckBalance()));
        writeOption(doc, root, USSD, conf.getOptions().getUssd());
    }

    public ModConfiguration getConfiguration() {
        return conf;
    }
}
