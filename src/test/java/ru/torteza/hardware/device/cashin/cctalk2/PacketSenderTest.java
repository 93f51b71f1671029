package ru.torteza.hardware.device.cashin.cctalk2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class PacketSenderTest {

    /** A line that answers every write with the given reply. */
    static final class ReplyPort extends SerialPort {
        private final byte[] reply;
        private final Queue<Byte> line = new ArrayDeque<>();

        ReplyPort(String reply) {
            super("reply");
            this.reply = reply.getBytes();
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
            byte[] res = new byte[needs];
            for (int i = 0; i < needs; i++) {
                if (line.isEmpty()) {
                    throw new IOException("timeout");
                }
                res[i] = line.poll();
            }
            return res;
        }
    }

    @Test
    void replyOfOnlyTheLineTerminatorGivesNoData() throws IOException {
        PacketSender sender = new PacketSender(new ReplyPort("\r\n"), Logger.getLogger("cashin"));
        assertEquals(0, sender.sendCommand(0x0C, 0, 100).length);
    }
}
