/*
 * Serial-device configuration for a modem. It holds the enable flag, driver type and port kept by
 * the base class, plus the modem-specific options, all fixed at construction. toString prints the
 * type, port and options but not the enable flag.
 */
package ru.torteza.hdw.dev.modem;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

/**
 * Конфигурация модема.
 */
public final class ModemConfig extends SerialDevConfig {
    private final ModemOptions options;

    public ModemConfig(boolean enable, String type,
                       SerialPort port, ModemOptions options) {
        super(enable, type, port);
        this.options = options;

    }

    public final ModemOptions getOptions() {
        return options;
    }

    @Override
    public final String toString() {
        return "ModemConfiguration{" +
                "type=" + getType() +
                ",port=" + getPort() +
                ",options=" + options +
                '}';
    }
}
