package ru.torteza.hardware.device.print.kkm.comepay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.torteza.io.ReplyPort;

class ComepayKkmDriverTest {

    /** STX, length, command 10, the result bytes, then the XOR of length to the last byte. */
    private static byte[] statusReply(byte... result) {
        byte[] reply = new byte[result.length + 4];
        reply[0] = 0x02;
        reply[1] = (byte) (result.length + 1);
        reply[2] = 10;
        System.arraycopy(result, 0, reply, 3, result.length);
        for (int i = 1; i < reply.length - 1; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        return reply;
    }

    @Test
    void sessionCountersAreReadAsUnsignedLowByteFirst() throws Exception {
        // 200 closed sessions (0xC8 0x00) and a session of 300 minutes (0x2C 0x01)
        ReplyPort port = new ReplyPort(statusReply((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0xC8, (byte) 0x00, (byte) 0x2C, (byte) 0x01));
        ComepayState state = new ComepayKkmDriver(port).readStatus().getData();

        assertEquals(200, state.getUsedSession());
        assertEquals(300, state.getSessionDuration());
    }
}
