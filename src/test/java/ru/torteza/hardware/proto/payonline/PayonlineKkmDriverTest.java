package ru.torteza.hardware.proto.payonline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * The goods line of PayonlineKkmDriver goes out under the operation type the caller gives (0x80
 * a sale) and carries the quantity, in thousandths.
 */
class PayonlineKkmDriverTest {

    /** Answers the ENQ with NAK, keeps the frame written, then stops before the ACK is read. */
    static final class CapturingPort extends SerialPort {
        byte[] frame;
        int reads;

        CapturingPort() {
            super("capture");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte data) {
        }

        @Override
        public void write(byte... data) {
            if (frame == null && data.length > 1 && data[0] == 0x02) {
                frame = data.clone();
            }
        }

        @Override
        public int readByte() {
            if (reads++ == 0) {
                return 0x15;
            }
            throw new IllegalStateException("no device");
        }
    }

    @Test
    void twoItemsGoOutUnderTheTypeGiven() {
        CapturingPort port = new CapturingPort();
        PayonlineKkmDriver driver = new PayonlineKkmDriver(port);
        assertThrows(IllegalStateException.class, () -> driver.addGoods(0x82, "x", 500, 2000, 1));
        assertNotNull(port.frame);
        // STX, LEN, the command, 4 password bytes, then the quantity in 5 bytes little endian
        assertEquals((byte) 0x82, port.frame[2]);
        assertArrayEquals(new byte[] {(byte) 0xd0, 7, 0, 0, 0}, Arrays.copyOfRange(port.frame, 7, 12));
    }
}
