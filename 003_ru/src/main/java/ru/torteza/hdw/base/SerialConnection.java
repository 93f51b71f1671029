/*
 * Wraps a serial port for a device protocol and turns port failures during opening into
 * DeviceNotOpenException with a separate value for each failure type. Subclasses supply initialize
 * and may override onOpen to prepare the device right after the port opens. ConnectedDevice calls
 * these through the Connection interface.
 */
package ru.torteza.hdw.base;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.SerialPort;

public abstract class SerialConnection {
    protected final SerialPort port;
    protected final Logger logger;

    public SerialConnection(SerialPort port, Logger logger) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("Logger is null");
        }

        this.port = port;
        this.logger = logger;
    }

    /**
     * Подключиться к устройству на COM порту
     */
    public final void open() throws DeviceNotOpenException {
        try {
            port.open();
            try {
                onOpen(port);
            } catch (IOException e) {
                // If device setup fails the port is closed again, and the rethrown exception
                // passes through the catch clauses below.
                port.close();
                throw e;
            }
        } catch (PortNotExistException ex) {
            // Missing port maps to 15000, wrong port type to 30000, busy port to 10000, and any
            // other I/O error to 3000.
            throw new DeviceNotOpenException(ex, 15000L);
        } catch (WrongTypePortException ex) {
            throw new DeviceNotOpenException(ex, 30000L);
        } catch (PortBusyException ex) {
            throw new DeviceNotOpenException(ex, 10000L);
        } catch (IOException ex) {
            throw new DeviceNotOpenException(ex, 3000L);
        }
    }

    /**
     * Проверка, открыт ли порт
     */
    public final boolean isOpen() {
        return port.isOpen();
    }

    /**
     * Освобождение ресурса
     */
    public final void close() {
        port.close();
    }

    /**
     * Переподключение к устройству на COM порту
     *
     */
    private void reopen() throws IOException {
        port.close();
        port.open();
    }

    /**
     * Стандартная инициализация устройства
     */
    protected abstract void initialize();

    /**
     * Runs after the port opens; the default does nothing.
     */
    protected void onOpen(SerialPort port) throws IOException {
    }

}
