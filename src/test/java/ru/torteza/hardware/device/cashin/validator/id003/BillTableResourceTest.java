/*
 * Checks the ruble bill table: eight consecutive codes from 0x61 upward must map, in order, to the
 * listed nominals.
 */
package ru.torteza.hardware.device.cashin.validator.id003;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

class BillTableResourceTest {

    @Test
    void eachRubleCodeGivesItsNote() {
        Map<Integer, CashUnit> table = new BillTableResource_RUB().getBillTable();
        double[] notes = {200, 2000, 10, 50, 100, 500, 1000, 5000};
        for (int i = 0; i < notes.length; i++) {
            // Code 0x61 + i pairs with notes[i], so 0x61 is 200 and 0x68 is 5000; a missing code
            // gives null from get and fails with a NullPointerException.
            assertEquals(new Sum(notes[i]), table.get(0x61 + i).getNominal(), "code 0x" + Integer.toHexString(0x61 + i));
        }
    }
}
