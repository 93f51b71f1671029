package ru.torteza.hardware.device.print.kkm.micro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.torteza.io.CapturingPort;

/**
 * The sale frame (command 0x4F) of MicroKkmDriver carries the count and group the caller gives.
 */
class MicroKkmDriverTest {

    @Test
    void twoItemsOfGroupThreeAreSentAsGiven() {
        CapturingPort port = new CapturingPort();
        MicroKkmDriver driver = new MicroKkmDriver(port);
        assertThrows(IllegalStateException.class,
                () -> driver.sell(2, 500, 2000, (byte) 1, (byte) 3, (byte) 2, "x"));
        // 0, command, 14, 17 (escaped as 1b 02), length, id (6 bytes), price, count (4 bytes
        // each, little endian), path, group, tax, name, 9
        assertArrayEquals(new byte[] {0, 0x4f, 14, 0x1b, 2, 18, 2, 0, 0, 0, 0, 0, (byte) 0xf4, 1, 0, 0,
                (byte) 0xd0, 7, 0, 0, 1, 3, 2, 'x', 9}, port.written);
    }
}
