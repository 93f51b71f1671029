/*
 * OneBytePort counts the frames written to it. It answers the first read with a single 0x02 byte
 * and throws a timeout IOException on every read after that. resync must answer that lone reply by
 * sending a second frame, so exactly two writes are expected.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class EbdsConnectionTest {

    /** A device that answers the first frame with one byte and then stays silent. */
    static final class OneBytePort extends SerialPort {
        int frames;
        /**
         * Reads left before the port goes silent; after one byte every read times out.
         */
        int answers = 1;

        OneBytePort() {
            super("one");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            frames++;
        }

        @Override
        public int readByte() throws IOException {
            if (answers == 0) {
                throw new IOException("timeout");
            }
            answers--;
            return 0x02;
        }
    }

    @Test
    void resyncSendsTheSecondFrameWhenTheDeviceAnswersOneByte() throws IOException {
        OneBytePort port = new OneBytePort();
        new EbdsConnection(port).resync();
        assertEquals(2, port.frames);
    }
}
