/*
 * Serial device configuration for the coin validator; it adds only a toString.
 */
package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.serial.SerialPort;

public class CvrConfiguration extends SerialDevConfiguration {

    public CvrConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    @Override
    public String toString() {
        // The label reads CoinAccConfiguration, and enable is left out.
        return "CoinAccConfiguration{" + "type=" + getType() + ",port=" + getPort() + '}';
    }
}
