/*
 * Checks that the card's interchange profile bytes and the terminal's capability bytes map to the
 * expected flags, and how EMsg renders each one: the profile as plus and minus flags, the
 * capabilities ending in their raw hex.
 */
package ru.torteza.emv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.torteza.emv.msg.EMsg;

class ProfilesTest {

    @Test
    void cardAndTerminalProfileBits() {
        // 41 sets bit 40, SDA, and bit 01, CDA, in the first byte, while bit 20, DDA, stays clear.
        ApplicationInterchangeProfile aip = new ApplicationInterchangeProfile(new byte[]{0x41, 0x00});
        assertTrue(aip.isSDASupported());
        assertTrue(aip.isCDASupported());
        assertFalse(aip.isDDASupported());
        assertTrue(aip.isOfflineAuthSupported());
        assertTrue(EMsg.toString(aip).startsWith("+CDA -IssuerAuthentication"));

        TerminalCapabilities tc = new TerminalCapabilities(new byte[]{(byte) 0xE0, (byte) 0x28, (byte) 0x08});
        assertTrue(tc.isSignature());
        assertTrue(tc.isNoCVM());
        assertFalse(tc.isPlaintextPIN());
        assertTrue(tc.isCDASupported());
        assertTrue(EMsg.toString(tc).endsWith("| 0xE02808"));
    }
}
