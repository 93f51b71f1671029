/*
 * Serial-device settings for the POS terminal. It adds nothing to SerialDevConfiguration beyond a
 * matching constructor.
 */
package ru.torteza.cards.v2.posterminal;

import ru.torteza.hdw.base.SerialDevConfiguration;
import ru.torteza.io.serial.SerialPort;

public class PosTerminalConfiguration extends SerialDevConfiguration {

    public PosTerminalConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }
    
}
