/*
 * Carries the bill acceptor's enable flag, driver type and serial port through the SerialDevConfig
 * base. Its text form shows type and port but not the enable flag.
 */
package ru.torteza.hdw.dev.acceptor;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

/**
 * Конфигурационные данные купюроприёмника.
 *
 */
public final class BillAccConfiguration extends SerialDevConfig {

    public BillAccConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    @Override
    public final String toString() {
        return "BillAccConfiguration{" + "type=" + getType()
                + ",port=" + getPort() + '}';
    }

}
