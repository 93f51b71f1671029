/*
 * Settings for a serial cash dispenser: the enable flag, driver type and port kept by
 * SerialDevConfig, plus dispenser options fixed at construction. Both the bill and the coin
 * configurators build this type.
 */
package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public final class BillDispenserConfiguration extends SerialDevConfig
{

    private final BillDispenserOptions options;

    public BillDispenserConfiguration(boolean enable, String type, SerialPort port, BillDispenserOptions options) {
        super(enable, type, port);
        this.options = options;
    }

    private BillDispenserOptions getOptions()
    {
        return options;
    }

    @Override
    public final String toString()
    {
        // Label reads BdsConfiguration, and the enable flag is left out.
        return "BdsConfiguration{" +
                "type=" + getType() +
                ",port=" + getPort() +
                "options=" + options +
                '}';
    }

}
