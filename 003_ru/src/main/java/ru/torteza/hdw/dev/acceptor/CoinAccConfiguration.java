/*
 * Carries the coin acceptor's enable flag, driver type and serial port through SerialDevConfig;
 * toString reports only type and port.
 */
package ru.torteza.hdw.dev.acceptor;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

/**
 * Конфигурационные данные монетоприёмника.
 *
 */
public final class CoinAccConfiguration extends SerialDevConfig {

    public CoinAccConfiguration(boolean enable, String type, SerialPort port) {
        super(enable, type, port);
    }

    @Override
    public final String toString() {
        return "CoinAccConfiguration{" + "type=" + getType()
                + ",port=" + getPort() + '}';
    }

}
