/*
 * Checks that lookupPos finds a printer factory by its type and returns null, not an exception,
 * for an unknown type.
 */
package ru.torteza.hardware.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HardwareLookupTest {

    @Test
    void printerFactoriesAreFoundByTheirType() {
        assertEquals("vkp80", HardwareLookup.lookupPos("vkp80").getDeviceDescription().getType());
        assertNull(HardwareLookup.lookupPos("no-such-printer"));
    }
}
