/*
 * Serial device configuration for the bill validator; it adds only a toString.
 */
package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.serial.SerialPort;

public class BvrConfiguration extends SerialDevConfiguration {

    public BvrConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    @Override
    public String toString() {
        // The label reads BillAccConfiguration, and enable is left out.
        return "BillAccConfiguration{" + "type=" + getType() + ",port=" + getPort() + '}';
    }
}
