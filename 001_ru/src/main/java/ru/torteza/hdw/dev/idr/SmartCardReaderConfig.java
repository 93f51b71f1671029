package ru.torteza.hdw.dev.idr;

/**
 * The smart card reader's YAML settings: the name of the formatter that turns a card's UID into
 * its identifier (see FormatterFactory).
 */
public class SmartCardReaderConfig {

    private String formatter;

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    @Override
    public String toString() {
        return "SmartCardReaderConfig{formatter='" + formatter + "'}";
    }
}
