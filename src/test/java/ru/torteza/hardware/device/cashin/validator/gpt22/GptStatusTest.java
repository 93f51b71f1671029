package ru.torteza.hardware.device.cashin.validator.gpt22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GptStatusTest {

    @Test
    void idlingIsNotReportedWhileANoteIsStacked() {
        assertTrue(new GptStatus(new byte[]{0, 0x01, 0}, null).isIdling());
        GptStatus stacked = new GptStatus(new byte[]{(byte) 0x85, 0x01, 0}, null);
        assertFalse(stacked.isIdling());
        assertTrue(stacked.isStacked());
        assertEquals(5, stacked.getBillType());
    }

    @Test
    void rejectCodeOnlyWhenRejected() {
        assertNull(new GptStatus(new byte[]{0x03, 0, 0}, null).getRejectCode());
        assertEquals(3, new GptStatus(new byte[]{0x03, 0x10, 0}, null).getRejectCode());
    }
}
