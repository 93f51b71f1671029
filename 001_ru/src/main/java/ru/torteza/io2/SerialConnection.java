/*
 * Adapts a SerialPort to Connection: open and close act only when the port's state calls for it,
 * so calling either twice does nothing more, and an IOException from opening becomes a
 * NotOpenException naming the port.
 */
package ru.torteza.io2;

import java.io.IOException;

import ru.torteza.io.serial.SerialPort;

/**
 * A link over a serial port.
 */
public class SerialConnection implements Connection {

    private final SerialPort port;

    public SerialConnection(SerialPort port) {
        if (port == null) throw new IllegalArgumentException("Port is null");
        this.port = port;
    }

    public SerialPort getPort() {
        return port;
    }

    @Override
    public void open() throws NotOpenException {
        try {
            if (!port.isOpen()) port.open();
        } catch (IOException e) {
            // The port's own exception stays attached as the cause.
            throw new NotOpenException("Can't open " + port.getName(), e);
        }
    }

    @Override
    public boolean isOpen() {
        return port.isOpen();
    }

    @Override
    public void close() {
        if (port.isOpen()) port.close();
    }

    @Override
    public String toString() {
        return "SerialConnection{" + port.getName() + '}';
    }
}
