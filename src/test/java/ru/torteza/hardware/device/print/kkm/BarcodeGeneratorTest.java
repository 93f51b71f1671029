/*
 * Checks that a CODE128 line for "12345" holds eight pixels per byte with some bits set and some
 * clear, and that data of spaces only yields an empty line.
 */
package ru.torteza.hardware.device.print.kkm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BarcodeGeneratorTest {

    @Test
    void code128LineHasBarsOneBitPerPixel() throws Exception {
        byte[] line = BarcodeGenerator.getBarcodeLine(BarcodeGenerator.Type.CODE128, "12345");
        int bars = 0;
        for (byte b : line) {
            // The mask keeps a negative byte from adding 24 sign-extended bits to the count.
            bars += Integer.bitCount(b & 0xFF);
        }
        assertTrue(line.length > 0);
        assertTrue(bars > 0 && bars < line.length * 8);
    }

    @Test
    void blankDataGivesAnEmptyLine() throws Exception {
        assertEquals(0, BarcodeGenerator.getBarcodeLine(BarcodeGenerator.Type.CODE128, "   ").length);
    }
}
