/*
 * Checks that the payout solver pays 10 from a stock of no tens and three fives as two fives.
 */
package ru.torteza.hardware.device.hopper.payout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SimplexSolverTest {

    @Test
    void aCoinOutOfStockIsNotPaid() {
        Denomination2 ten = new Denomination2(1, 10);
        Denomination2 five = new Denomination2(1, 5);
        Map<Denomination2, Integer> presence = new LinkedHashMap<>();
        presence.put(ten, 0);
        presence.put(five, 3);
        // presence maps each denomination to its count on hand; in the result, the test expects
        // null for the unused ten rather than a zero count.
        Map<Denomination2, Integer> paid = new SimplexSolver().computePayout(presence, 10);
        assertNull(paid.get(ten), "no 10 is in stock");
        assertEquals(2, paid.get(five));
    }
}
