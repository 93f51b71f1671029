/*
 * Checks the frame layout (start byte, total length, command, payload, then a one-byte sum of
 * those bytes) and that a lines reply is read only for the board it names.
 */
package ru.torteza.locker2.avangard.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.watchdog.avangard.Avangard2Transport;

class AvangardFrameTest {

    @Test
    void pingOfBoardThreeIsStartLengthCommandAddressAndSum() {
        assertArrayEquals(new byte[]{(byte) 0xDA, 5, 1, 3, (byte) (0xDA + 5 + 1 + 3)},
                Avangard2Transport.frame(AvangardProtocol.PING, new byte[]{3}));
    }

    @Test
    void linesReplyGivesTheOpenLinesOfItsBoard() throws Exception {
        byte[] reply = Avangard2Transport.frame(AvangardProtocol.READ_LINES, new byte[]{2, 0x01, 0x02, 0x10});
        Set<Integer> open = AvangardProtocol.parseLines(
                AvangardProtocol.payload(2, AvangardProtocol.READ_LINES, reply), 20);
        assertEquals(Set.of(0, 9), open);
        assertThrows(IOException.class, () -> AvangardProtocol.payload(3, AvangardProtocol.READ_LINES, reply));
    }
}
