/*
 * Checks ModemHelper's lookups by vendor and by operator, and what they return for unknown or null
 * input.
 */
package ru.torteza.hardware.device.modem.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModemHelperTest {

    @Test
    void pduFlagIsLookedUpByTheVendorsFirstWord() {
        // Only the vendor string's first word is expected to decide the PDU flag.
        assertTrue(ModemHelper.isPDURequire("Huawei Technologies"));
        assertFalse(ModemHelper.isPDURequire("SIMCOM_Ltd"));
    }

    @Test
    void unknownVendorFallsBackToTheCommonCode() {
        // An unknown vendor, even with surrounding spaces, gets the common power-off code; null
        // gets null.
        assertEquals("AT+CFUN=1,1", ModemHelper.getPowerOffRequest(" Some Vendor "));
        assertNull(ModemHelper.getPowerOffRequest(null));
    }

    @Test
    void ussdFallsBackToTheOperatorWideCode() {
        // Code 25099 must fall back to the operator-wide code, and an unknown code and operator
        // name give null.
        assertEquals("*102#", ModemHelper.getUssdRequest(25099, "Beeline"));
        assertNull(ModemHelper.getUssdRequest(99999, "none"));
    }
}
