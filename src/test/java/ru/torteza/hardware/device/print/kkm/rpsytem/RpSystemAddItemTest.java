package ru.torteza.hardware.device.print.kkm.rpsytem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.io.CapturingPort;

/**
 * The item frame of RpSystemKkmDriver: the command is the operation type the caller gives (0x80
 * a sale) and the quantity field carries the count, already in thousandths. The table write frame (command 0xAA1E) carries the
 * table, row, field and type the caller gives.
 */
class RpSystemAddItemTest {

    @Test
    void twoItemsAreSentAsTwoThousandThousandths() throws IOException {
        CapturingPort port = new CapturingPort();
        RpSystemKkmDriver driver = new RpSystemKkmDriver(port);
        assertThrows(IllegalStateException.class, () -> driver.addItem(128, "x", 500, 2000));
        assertNotNull(port.written);
        // STX, LEN, command 0x80, 4 password bytes, then the quantity as int32 little endian
        int quantity = (port.written[7] & 0xff) | (port.written[8] & 0xff) << 8
                | (port.written[9] & 0xff) << 16 | (port.written[10] & 0xff) << 24;
        assertEquals(2000, quantity);
    }

    @Test
    void theItemGoesOutUnderTheOperationTypeGiven() throws IOException {
        CapturingPort port = new CapturingPort();
        RpSystemKkmDriver driver = new RpSystemKkmDriver(port);
        assertThrows(IllegalStateException.class, () -> driver.addItem(0x82, "x", 500, 1000));
        assertNotNull(port.written);
        // STX, LEN, then the command
        assertEquals((byte) 0x82, port.written[2]);
    }

    @Test
    void aTableValueGoesToTheTableRowAndFieldGiven() throws IOException {
        CapturingPort port = new CapturingPort();
        RpSystemKkmDriver driver = new RpSystemKkmDriver(port);
        assertThrows(IllegalStateException.class, () -> driver.writeFieldValue(2, 1, 5, 1, 7));
        assertNotNull(port.written);
        // STX, LEN, command 0xAA 0x1E, 4 password bytes, then table, row (little endian), field,
        // type and the value
        assertArrayEquals(new byte[] {2, 1, 0, 5, 1, 7}, Arrays.copyOfRange(port.written, 8, 14));
    }
}
