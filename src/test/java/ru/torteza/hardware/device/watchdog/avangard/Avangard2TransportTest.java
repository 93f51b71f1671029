/*
 * Checks Avangard2Transport framing: a request is a 0xDA start byte, a length that counts the
 * whole frame, the command, any data and a one-byte sum. A reply is accepted only when its sum
 * matches and it echoes the expected command.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class Avangard2TransportTest {

    @Test
    void requestIsStartLengthCommandDataSum() {
        // The last byte is the sum of the bytes before it modulo 256: 0xDA + 0x04 + 0x01 = 0xDF.
        // With data 0x1E, 0xDA + 0x05 + 0x03 + 0x1E = 0x100, which leaves 0x00.
        assertArrayEquals(new byte[]{(byte) 0xda, 0x04, 0x01, (byte) 0xdf}, Avangard2Transport.frame(0x01, null));
        assertArrayEquals(new byte[]{(byte) 0xda, 0x05, 0x03, 0x1e, 0x00}, Avangard2Transport.frame(0x03, new byte[]{0x1e}));
    }

    @Test
    void replyDataFollowsTheEchoedCommand() throws IOException {
        byte[] reply = {(byte) 0xda, 0x05, 0x04, 0x07, (byte) 0xea};
        // 0xDA + 0x05 + 0x04 + 0x07 = 0xEA, so the sum checks and only the data byte after the
        // command is returned.
        assertArrayEquals(new byte[]{0x07}, Avangard2Transport.payload(0x04, reply));
    }

    @Test
    void badSumOrOtherCommandIsRejected() {
        assertThrows(IOException.class,
                () -> Avangard2Transport.payload(0x04, new byte[]{(byte) 0xda, 0x05, 0x04, 0x07, (byte) 0xeb}));
        assertThrows(IOException.class,
                () -> Avangard2Transport.payload(0x02, new byte[]{(byte) 0xda, 0x05, 0x04, 0x07, (byte) 0xea}));
    }
}
