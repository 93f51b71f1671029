package ru.torteza.hdw.proto.essp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Crc16Test {

    private final Crc16 crc16 = new Crc16();

    @Test
    void syncPacketGetsItsKnownCrcLowByteFirst() {
        // SYNC to slave 0 with the sequence bit set: 7F 80 01 11, CRC 65 82.
        byte[] packet = {0x7F, (byte) 0x80, 0x01, 0x11, 0, 0};
        int crc = crc16.makeCrc16(packet, 1);
        packet[4] = (byte) crc;
        packet[5] = (byte) (crc >> 8);
        assertArrayEquals(new byte[]{0x7F, (byte) 0x80, 0x01, 0x11, 0x65, (byte) 0x82}, packet);
        assertTrue(crc16.checkCrc16(packet, 1));
    }

    @Test
    void corruptedPacketFailsTheCheck() {
        byte[] packet = {0x7F, (byte) 0x80, 0x01, 0x11, 0x65, (byte) 0x83};
        assertFalse(crc16.checkCrc16(packet, 1));
        assertFalse(crc16.checkCrc16(new byte[]{0x7F}, 1));
    }
}
