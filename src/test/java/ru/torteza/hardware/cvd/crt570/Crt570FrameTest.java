/*
 * Checks the CRT frame format that Crt570Transport builds and parses: STX, an optional ASCII
 * address digit, the command bytes, ETX, then the XOR of all bytes before it. A status reply built
 * the same way is parsed back to its text after the header, and that text is read as a hex number
 * into a Crt570Status. A changed checksum and a reply carrying another address are both refused
 * with IOException.
 */
package ru.torteza.hardware.cvd.crt570;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Crt570FrameTest {

    @Test
    void commandFrameCarriesTheAddressAndTheXorOfItsBytes() {
        byte[] frame = Crt570Transport.buildFrame(0, "RF".getBytes(StandardCharsets.US_ASCII));
        // Address 0 is sent as the character '0', and the checksum byte XORs STX, the address, the
        // command and ETX.
        assertArrayEquals(new byte[]{0x02, '0', 'R', 'F', 0x03, (byte) (0x02 ^ '0' ^ 'R' ^ 'F' ^ 0x03)}, frame);
        // the 530 has no address
        assertEquals(5, Crt570Transport.buildFrame(null, "DC".getBytes(StandardCharsets.US_ASCII)).length);
    }

    @Test
    void statusReplyParsesToTheCardPosition() throws Exception {
        byte[] header = "SF".getBytes(StandardCharsets.US_ASCII);
        byte[] reply = Crt570Transport.buildFrame(0, "SF0302".getBytes(StandardCharsets.US_ASCII));
        // parseReply strips the frame and the expected "SF" header, leaving the four status
        // characters "0302".
        String text = new String(Crt570Transport.parseReply(0, reply, header), StandardCharsets.US_ASCII);
        assertEquals("0302", text);

        // "0302" read as base 16 is 0x0302, the value the position and failure checks work on.
        Crt570Status status = new Crt570Status(Short.parseShort(text, 16));
        assertTrue(status.isAtPosition(DispensePosition.GateCenter.getState()));
        assertTrue(status.isAtTakeWithCard());
        assertFalse(status.isFailure());

        // Flipping the low bit of the checksum byte makes the XOR check fail.
        reply[reply.length - 1] ^= 1;
        assertThrows(IOException.class, () -> Crt570Transport.parseReply(0, reply, header));
        // A frame that is valid for address 0 is refused when address 1 is expected.
        assertThrows(IOException.class, () -> Crt570Transport.parseReply(1,
                Crt570Transport.buildFrame(0, "SF0302".getBytes(StandardCharsets.US_ASCII)), header));
    }
}
