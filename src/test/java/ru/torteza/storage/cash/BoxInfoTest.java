/*
 * Checks that BoxInfo feature flags are bit masks and that BoxInfoNames prints a mask as names
 * joined by "|", as "NONE" for zero, and a bit with no name as its number.
 */
package ru.torteza.storage.cash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoxInfoTest {

    @Test
    void featuresAreBitsAndPrintByName() {
        BoxInfo info = new BoxInfo(3, 500, 13);
        assertTrue(info.isFeatureSupport(1));
        assertFalse(info.isFeatureSupport(2));
        // A mask passes when any of its bits is set: 13 & (4|2) is 4, which is non-zero, even
        // though bit 2 alone fails.
        assertTrue(info.isFeatureSupport(4 | 2));
        assertEquals("COLLECT|PORTABLE|DISPENSER", BoxInfoNames.featureNames(13));
        assertEquals("NONE", BoxInfoNames.featureNames(0));
        // 257 is 256 + 1: bit 1 prints as COLLECT and 256, which has no name, prints as its
        // number.
        assertEquals("COLLECT|256", BoxInfoNames.featureNames(257));
    }
}
