/*
 * The two status arrays differ only in the low bit of the first byte, 0x20 against 0x21. Each
 * EbdsStatus class, in both packages, must count them as equal and give them the same hash.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Both copies of the status, this one and bvr.ebds's, the same way. */
class EbdsStatusTest {

    private static final byte[] EVEN = {0x20, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] ODD = {0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00};

    @Test
    void statusesEqualButForTheAckBitHashAlike() {
        assertOneInASet(new EbdsStatus(EVEN, null), new EbdsStatus(ODD, null));
        assertOneInASet(new ru.torteza.hardware.bvr.ebds.EbdsStatus(EVEN, null),
                new ru.torteza.hardware.bvr.ebds.EbdsStatus(ODD, null));
    }

    /**
     * equals alone does not prove the hashes match; a HashSet holding one element shows both
     * agree.
     */
    private static void assertOneInASet(Object even, Object odd) {
        assertEquals(even, odd);
        assertEquals(1, new HashSet<>(List.of(even, odd)).size());
    }
}
