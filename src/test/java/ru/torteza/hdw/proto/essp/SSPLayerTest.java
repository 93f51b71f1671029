package ru.torteza.hdw.proto.essp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class SSPLayerTest {

    /** A line that hands back every frame written to it, as a half-duplex adapter does. */
    static final class EchoPort extends SerialPort {
        private final Queue<Byte> line = new ArrayDeque<>();

        EchoPort() {
            super("echo");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            for (byte b : data) {
                line.add(b);
            }
        }

        @Override
        public int readByte() throws IOException {
            if (line.isEmpty()) {
                throw new IOException("timeout");
            }
            return line.poll() & 0xFF;
        }
    }

    @Test
    void echoOfAnInhibitRequestFor7ChannelsIsNotTakenAsTheReply() {
        SSPLayer layer = new SSPLayer(new EchoPort(), new Crc16(), Logger.getLogger("essp"));
        // SET CHANNEL INHIBITS with channels 1-7 on: the mask 0x7F goes out doubled.
        assertThrows(IOException.class, () -> layer.sendPacket(2, new byte[]{0x7F}, 0));
    }
}
