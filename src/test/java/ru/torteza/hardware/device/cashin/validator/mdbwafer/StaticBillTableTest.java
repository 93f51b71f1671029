/*
 * Checks the built-in RON bill table: device bill ids 0 and 6 give 1 and 500, id 7 has no entry,
 * and a currency without a table makes the constructor throw IllegalArgumentException.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.Sum;

class StaticBillTableTest {

    @Test
    void deviceBillIdsMapToTheCurrencysBanknotes() {
        StaticBillTable table = new StaticBillTable("RON");
        assertEquals(new Sum(1.0), table.get(0).getNominal());
        assertEquals(new Sum(500.0), table.get(6).getNominal());
        assertNull(table.get(7));
    }

    @Test
    void aCurrencyWithoutATableIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new StaticBillTable("XXX"));
    }
}
