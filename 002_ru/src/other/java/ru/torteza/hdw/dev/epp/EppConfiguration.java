/*
 * Holds a serial pin pad's settings: the enable flag, driver type and port kept by the base class
 * plus pin pad options, and prints all four in toString.
 */
package ru.torteza.hdw.dev.epp;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.serial.SerialPort;

public class EppConfiguration extends SerialDevConfiguration {
    
    private EppOptions eppOptions;
    
    /**
     * Leaves eppOptions null, which getEppOptions then returns.
     */
    public EppConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    public EppConfiguration(boolean enable, String type, SerialPort port, EppOptions eppOptions) {
        super(enable, type, port);
        this.eppOptions = eppOptions;
    }

    public EppOptions getEppOptions() {
        return eppOptions;
    }

    public String toString() {
        return "EppConfiguration{" + "enable=" + isEnable() + ", type=" + getType() + ", port=" + getPort() + ", eppOptions=" + eppOptions + '}';
    }
}
