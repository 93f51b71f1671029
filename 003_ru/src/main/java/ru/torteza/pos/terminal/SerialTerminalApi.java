/*
 * Base for terminal APIs reached over a serial port, joining the serial connection device to the
 * TerminalApi contract.
 */
package ru.torteza.pos.terminal;

import ru.torteza.hdw.base.SerialConnectionDevice;
import ru.torteza.io.serial.SerialPort;

public abstract class SerialTerminalApi extends SerialConnectionDevice implements TerminalApi {

    protected SerialTerminalApi(SerialPort port) {
        super(port);
    }
}
