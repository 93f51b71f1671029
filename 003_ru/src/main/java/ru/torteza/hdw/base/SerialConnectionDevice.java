/*
 * Implements the opening, checking and closing of a serial port for a device, turning port
 * failures into DeviceNotOpenException with a separate value for each failure type. initialize is
 * left to subclasses, and onOpen lets them prepare the device after the port opens.
 */
package ru.torteza.hdw.base;

import java.io.IOException;

import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.SerialPort;

public abstract class SerialConnectionDevice implements Connection {
    private SerialPort port;

    public SerialConnectionDevice(SerialPort port) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }

        this.port = port;
    }

	/********************************************************************************************************************************
     * Управление портом и статусом
     ***********************************************************************************************************************************/
    @Override
    public final void open() throws DeviceNotOpenException {
        try {
            port.open();
            // Unlike SerialConnection.open, a failure in onOpen does not close the port here.
            onOpen(port);
        } catch (PortNotExistException ex) {
            // The specific port exceptions come before IOException so that each maps to its own
            // value.
            throw new DeviceNotOpenException(ex, 15000L);
        } catch (WrongTypePortException ex) {
            throw new DeviceNotOpenException(ex, 30000L);
        } catch (PortBusyException ex) {
            throw new DeviceNotOpenException(ex, 10000L);
        } catch (IOException ex) {
            throw new DeviceNotOpenException(ex, 3000L);
        }
    }

    @Override
    public final boolean isOpen() {
        return port.isOpen();
    }

    @Override
    public final void close() {
        port.close();
    }

    protected void onOpen(SerialPort port) throws IOException {
    }
}
