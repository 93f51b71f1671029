/*
 * USB variant of the bidirectional port: it reports its type, opens the device natively by name
 * and renders itself as just that name.
 */
package ru.torteza.io.usb;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;
import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.PortType;
import ru.torteza.io.WrongTypePortException;

/**
 * Описание USB-порта
 */
public class UsbPort extends BidirectionPort {

    public UsbPort(String name) {
        super(name);
    }

    @Override
    public PortType getType() {

        return PortType.UsbPort;
    }

    @Override
    public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {

        // An already open port throws IllegalStateException before any native call is made.
        if (isOpen()) {
            throw new IllegalStateException("Port already open");
        }
        // Unlike the serial port, no buffer flush or parameter setup follows the native open.
        openNative(name);
    }


    @Override
    public String asStr() {
        return getName();
    }

    @Override
    public String toString() {
        return "UsbPort{" +
                "name='" + name + '\'' +
                '}';
    }

    private native void openNative(String name) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;
}
