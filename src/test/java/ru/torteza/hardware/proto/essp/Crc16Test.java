/*
 * Builds eSSP frames with Crc16.calculate from offset 1, the byte after STX, and stores the result
 * low byte first. It then checks that check accepts such a frame and rejects one with a changed
 * byte.
 */
package ru.torteza.hardware.proto.essp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Crc16Test {

    private final Crc16 crc16 = new Crc16();

    @Test
    void syncAndPollFramesCarryTheirChecksumLowByteFirst() {
        // STX, address 0 with the sequence bit, length 1, command; CRC after STX
        assertArrayEquals(new byte[]{0x7f, (byte) 0x80, 0x01, 0x11, 0x65, (byte) 0x82}, frame(0x11));
        assertArrayEquals(new byte[]{0x7f, (byte) 0x80, 0x01, 0x07, 0x12, 0x02}, frame(0x07));
    }

    @Test
    void checkRejectsACorruptedFrame() {
        byte[] frame = frame(0x11);
        assertTrue(crc16.check(frame, 1));
        // Changing the command from 0x11 to 0x12 without recomputing the two CRC bytes must make
        // check fail.
        frame[3] = 0x12;
        assertFalse(crc16.check(frame, 1));
    }

    private byte[] frame(int command) {
        byte[] frame = {0x7f, (byte) 0x80, 0x01, (byte) command, 0, 0};
        int crc = crc16.calculate(frame, 1);
        // The low byte goes before the high byte, as the expected frames above show.
        frame[4] = (byte) crc;
        frame[5] = (byte) (crc >> 8);
        return frame;
    }
}
