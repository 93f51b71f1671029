/*
 * Checks that PinGenerator makes 16-character PINs that pass its own checksum test, and that a
 * changed check digit or a shortened PIN fails it.
 */
package ru.torteza.system.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PinGeneratorTest {

    @Test
    void generatedPinCarriesItsChecksum() {
        String pin = PinGenerator.generate();
        assertEquals(16, pin.length());
        assertTrue(PinGenerator.isValid(pin));
        // 99 & crc gives 0..3, 32..35, 64..67 or 96..99: a first check digit of 5 never fits.
        assertFalse(PinGenerator.isValid(pin.substring(0, 5) + "5" + pin.substring(6)));
        // Dropping the first character leaves 15 characters, which must fail.
        assertFalse(PinGenerator.isValid(pin.substring(1)));
    }
}
