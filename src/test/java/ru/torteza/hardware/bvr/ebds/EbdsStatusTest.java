package ru.torteza.hardware.bvr.ebds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EbdsStatusTest {

    @Test
    void statusesEqualButForTheAckBitHashAlike() {
        EbdsStatus even = new EbdsStatus(new byte[]{0x20, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00}, null);
        EbdsStatus odd = new EbdsStatus(new byte[]{0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00}, null);
        assertEquals(even, odd);
        Set<EbdsStatus> seen = new HashSet<>();
        seen.add(even);
        seen.add(odd);
        assertEquals(1, seen.size());
    }
}
