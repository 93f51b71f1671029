/*
 * Configuration of a serial pin pad. The SerialDevConfig base holds the enable flag, driver type
 * and port, and this class adds EppOptions2 and the logical name.
 */
package ru.torteza.hdw.dev.epp;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public class EppConfiguration extends SerialDevConfig {
    /**
     * Name of an XFS device (the section's logical-name attribute); null when the section has none.
     */
    private String logicalName;


    private EppOptions2 eppOptions;

    @SuppressWarnings("unused")
    private EppConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    public EppConfiguration(boolean enable, String driver, SerialPort port,
                            EppOptions2 eppOptions) {
        super(enable, driver, port);
        // logicalName is not a constructor argument; it stays null until setLogicalName is called,
        // as EppConfigSection.read does.
        this.eppOptions = eppOptions;
    }

    public final EppOptions2 getEppOptions() {
        return eppOptions;
    }

    public final String getLogicalName() {
        return logicalName;
    }

    public final void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

    /**
     * Lists enable, type, port and options; logicalName is left out.
     */
    @Override
    public String toString() {
        return "EppConfiguration{"
                .concat("enable=").concat(String.valueOf(isEnable()))
                .concat(", type=").concat(String.valueOf(getType()))
                .concat(", port=").concat(String.valueOf(getPort()))
                .concat(", eppOptions=").concat(String.valueOf(eppOptions))
                .concat("}");
    }
}
