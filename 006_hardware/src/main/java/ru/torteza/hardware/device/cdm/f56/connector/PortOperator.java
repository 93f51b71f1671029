/*
 * Writes each byte to the port and appends it to a log as two lowercase hex digits and a space, so
 * getDataLog returns everything this instance wrote; Sender creates a new one for each frame.
 */
package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

import ru.torteza.io.BasePort;
import ru.torteza.io.util.ByteUtils;

/**
 * Записывает байты в {@code Port}
 *
 */
class PortOperator implements ByteOperator {

    private final BasePort port;

    private final StringBuilder builder = new StringBuilder();

    public PortOperator(BasePort port) {
        this.port = port;
    }

    @Override
    public void operate(byte b) throws IOException {
        port.write(b);
        builder.append(String.format("%02x", ByteUtils.toByte(b))).append(" ");
    }

    public String getDataLog() {
        return builder.toString();
    }
}
