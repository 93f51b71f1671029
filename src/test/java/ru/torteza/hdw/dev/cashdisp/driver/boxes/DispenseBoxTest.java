package ru.torteza.hdw.dev.cashdisp.driver.boxes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DispenseBoxTest {

    private static DispenseBox box(final boolean driverOk, final boolean boxOk) {
        return new DispenseBox(new PayoutDispenserDriver() {
            public boolean isOk() { return driverOk; }
            public boolean isBoxOk() { return boxOk; }
        }, (short) 1, 40);
    }

    @Test
    void onlyAWorkingBoxOfAWorkingDriverIsNotEmpty() {
        assertFalse(box(true, true).isEmpty());
        assertTrue(box(true, false).isEmpty());
        assertTrue(box(false, true).isEmpty());
    }
}
