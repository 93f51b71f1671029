/*
 * Checks that MdbWaferConnection sends a request again when it is answered with FF, and returns
 * the reply that follows. WaferPort ignores writes and hands out the queued text lines one per
 * read.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import ru.torteza.io.ReadStrategy;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class MdbWaferConnectionTest {

    /** A wafer that answers each request with the next of the given text lines. */
    static final class WaferPort extends SerialPort {
        private final Queue<String> replies;

        WaferPort(String... replies) {
            super("wafer");
            this.replies = new ArrayDeque<>(Arrays.asList(replies));
        }

        @Override
        public void close() {
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
        }

        @Override
        public byte[] read(ReadStrategy storage) throws IOException {
            // Once the queued lines run out, read throws IOException, so any read beyond the
            // scripted replies fails instead of blocking.
            if (replies.isEmpty()) {
                throw new IOException("timeout");
            }
            return replies.poll().getBytes(StandardCharsets.US_ASCII);
        }
    }

    @Test
    void aNakIsRetriedAndTheNextReplyReturned() throws Exception {
        MdbWaferConnection conn = new MdbWaferConnection(new WaferPort("FF\r\n", "01 00\r\n"));
        // The retried request's reply, 01 00, must come back equal in content to
        // MdbWaferConnection.ACK.
        assertArrayEquals(MdbWaferConnection.ACK, conn.sendData(0x30, 0, 100));
    }
}
