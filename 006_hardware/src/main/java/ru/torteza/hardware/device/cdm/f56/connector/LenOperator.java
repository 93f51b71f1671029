/*
 * Counts the bytes passed to operate, ignoring their values; Sender runs a request through it to
 * get the frame length.
 */
package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

/**
 * Считает длину запроса
 *
 */
class LenOperator implements ByteOperator {

    private int length = 0;

    @Override
    public void operate(byte b) throws IOException {
        length++;
    }

    public int getLength() {
        return length;
    }
}
