/*
 * Reads the modem section of the hardware XML configuration into a ModemConfig and writes it back
 * out. read builds the config from the element's enable flag, driver, serial port and an options
 * map. generate hands the stored config to the inherited generator, and generateOptions writes the
 * two options under the same keys read uses. generateOptions uses config directly, so read or the
 * private constructor must have set it first.
 */
package ru.torteza.hdw.dev.modem;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.torteza.config.HardwareSection;
import ru.torteza.io.serial.SerialPort;

/**
 * Обработчик чтения и записи конфигурации модема
 */
public final class ModemConfigHandler extends HardwareSection {

    /**
     * Ключ к опции CHECK_BALANCE
     */
    private static final String CHECK_BALANCE_KEY = "check-balance";

    /**
     * Ключ к опции USSD
     */
    private static final String USSD_KEY = "ussd";

    /**
     * Set by read or by the private constructor; it stays null after the public constructor.
     */
    private ModemConfig config;

    public ModemConfigHandler() {
    }

    private ModemConfigHandler(ModemConfig conf) {
        config = conf;
    }

    @Override
    public final String getKey() {
        return "modem";
    }

    /**
     * Считывает конфигурацию модема
     *
     * @param element ссылка на узел в документе
     */
    @Override
    public final void read(Element element) {

        boolean enable = getEnable(element);
        String type = getDriver(element);
        SerialPort port = getSerialPort(element);
        Map<String, String> opt = readOptions(element);
        // A missing check-balance option reads as true and a missing ussd option as an empty
        // string.
        config = new ModemConfig(enable, type, port,
                new ModemOptions(readBoolean(opt, CHECK_BALANCE_KEY, true),
                        readString(opt, USSD_KEY, "")));
    }

    private Element buildElement(Document doc) {
        return generate(doc, config);
    }

    @Override
    protected final void generateOptions(Document doc, Element root) {
        // Writes the flag as Boolean.toString text, true or false, so it round-trips through the
        // same key on the next read.
        writeOption(doc, root, CHECK_BALANCE_KEY, Boolean.toString(config.getOptions().getCheckBalance()));
        writeOption(doc, root, USSD_KEY, config.getOptions().getUssd());
    }

    private ModemConfig getConfig() {
        return config;
    }


    @Override
    public final Node generate(Document document) {
        return generate(document, config);
    }
}
