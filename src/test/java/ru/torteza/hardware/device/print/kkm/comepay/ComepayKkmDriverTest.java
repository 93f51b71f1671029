package ru.torteza.hardware.device.print.kkm.comepay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class ComepayKkmDriverTest {

    /** A KKM that answers any request with one framed reply to the status command. */
    static final class StatusPort extends SerialPort {
        private final Queue<Byte> line = new ArrayDeque<>();
        private final byte[] reply;

        StatusPort(byte... result) {
            super("kkm");
            // STX, length, command 10, the result bytes, then the XOR of length to the last byte.
            reply = new byte[result.length + 4];
            reply[0] = 0x02;
            reply[1] = (byte) (result.length + 1);
            reply[2] = 10;
            System.arraycopy(result, 0, reply, 3, result.length);
            for (int i = 1; i < reply.length - 1; i++) {
                reply[reply.length - 1] ^= reply[i];
            }
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            for (byte b : reply) {
                line.add(b);
            }
        }

        @Override
        public byte[] read(int needs) throws IOException {
            if (line.size() < needs) {
                throw new IOException("timeout");
            }
            byte[] res = new byte[needs];
            for (int i = 0; i < needs; i++) {
                res[i] = line.poll();
            }
            return res;
        }
    }

    @Test
    void sessionCountersAreReadAsUnsignedLowByteFirst() throws Exception {
        // 200 closed sessions (0xC8 0x00) and a session of 300 minutes (0x2C 0x01)
        StatusPort port = new StatusPort((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0xC8, (byte) 0x00, (byte) 0x2C, (byte) 0x01);
        ComepayState state = new ComepayKkmDriver(port).readStatus().getData();

        assertEquals(200, state.getUsedSession());
        assertEquals(300, state.getSessionDuration());
    }
}
