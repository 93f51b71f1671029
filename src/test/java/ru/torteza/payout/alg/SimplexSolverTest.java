/*
 * Checks that SimplexSolver.compute pays a sum of 10 only from coins that are in stock.
 */
package ru.torteza.payout.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

class SimplexSolverTest {

    @Test
    void aCoinOutOfStockIsNotPaid() {
        Denomination ten = new Denomination(1, Denomination.TYPE_COIN, 10, "RUB");
        Denomination five = new Denomination(2, Denomination.TYPE_COIN, 5, "RUB");
        Map<Denomination, Integer> presence = new LinkedHashMap<>();
        // The 10 coin has a count of 0, so the sum must be made as 2×5 from the three fives.
        presence.put(ten, 0);
        presence.put(five, 3);
        DenominationSet paid = new SimplexSolver().compute(presence, new Restriction(100), 10);
        assertEquals(0, paid.getCount(ten), "no 10 is in stock");
        assertEquals(2, paid.getCount(five));
    }
}
