/*
 * Card reader configuration that adds reader options and an XFS logical name to the enable flag,
 * driver type and port held by SerialDevConfig. CardReaderConfigurator.read builds it and then
 * sets the logical name.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public class CrdConfiguration extends SerialDevConfig {
    /**
     * Name of an XFS device (the section's logical-name attribute); null when the section has none.
     */
    private String logicalName;

    private CardReaderOptions2 options;

    private CrdConfiguration(boolean aEnable, String aType, SerialPort aPort) {
        super(aEnable, aType, aPort);
    }

    /**
     * The options reference is stored as given; CardReaderConfigurator passes a new empty
     * CardReaderOptions2.
     */
    public CrdConfiguration(boolean enable, String type, SerialPort port, CardReaderOptions2 crdOptions) {
        super(enable, type, port);
        options = crdOptions;
    }

    public final CardReaderOptions2 getOptions() {
        return options;
    }

    public final String getLogicalName() {
        return logicalName;
    }

    /**
     * The logical name is the only field that can change after construction.
     */
    public final void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    @Override
    public String toString() {
        return "CrdConfiguration{"
                + "enable=" + isEnable()
                + "type=" + getType()
                + "port=" + getPort()
                + "crdOptions=" + options
                + '}';
    }

}
