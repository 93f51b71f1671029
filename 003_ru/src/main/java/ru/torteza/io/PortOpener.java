package ru.torteza.io;

import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * Makes a serial port from the port name of a configuration. The port is not opened here.
 */
public final class PortOpener {

    private PortOpener() {
    }

    /**
     * @throws WrongPortFormatException when the name is not the name of a serial port (see
     *                                  {@link PortScanner#detectPortType(String)})
     */
    public static SerialPort open(String name, SerialParams params) throws WrongPortFormatException {
        if (PortScanner.detectPortType(name) != PortType.SerialPort) {
            throw new WrongPortFormatException("Not a serial port name: " + name);
        }
        return new SerialPort(name, params);
    }
}
