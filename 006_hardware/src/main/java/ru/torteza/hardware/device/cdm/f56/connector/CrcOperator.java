/*
 * Accumulates a CRC-16 over bytes fed one at a time, taking bits least-significant first with
 * polynomial 0x8408 from a starting value of 0; the running value persists across calls, so each
 * frame needs a fresh instance.
 */
package ru.torteza.hardware.device.cdm.f56.connector;

import java.io.IOException;

/**
 * Считает CRC для каждого байта
 *
 */
class CrcOperator implements ByteOperator {
    private int crc = 0;

    @Override
    public void operate(byte b) throws IOException {
        crcCalc(b);
    }

    public void crcCalc(byte b) {
        crc ^= 0xff & b;
        for (int j = 0; j < 8; j++) {
            if ((crc & 1) > 0) {
                crc >>= 1;
                crc ^= 0x8408;
            } else {
                crc >>= 1;
            }
        }
    }

    public int getCrc() {
        return crc;
    }

}
