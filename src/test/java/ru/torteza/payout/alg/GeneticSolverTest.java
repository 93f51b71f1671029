/*
 * Runs GeneticSolver.compute over a stock of notes, a Restriction and a target sum, then reads the
 * RUB total of the returned set. Each check is repeated three times with a new solver, so a sum
 * reached only on some runs of the search would show up as a failure.
 */
package ru.torteza.payout.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.currency.Denomination;

class GeneticSolverTest {

    @Test
    void fullCassettesPayTheExactSum() {
        // A LinkedHashMap keeps the denominations in the order they are put in.
        Map<Denomination, Integer> presence = new LinkedHashMap<>();
        presence.put(new Denomination(1, Denomination.TYPE_NOTE, 100, "RUB"), 20);
        presence.put(new Denomination(2, Denomination.TYPE_NOTE, 500, "RUB"), 20);
        presence.put(new Denomination(3, Denomination.TYPE_NOTE, 1000, "RUB"), 20);
        // 2000 can be paid from this stock in several ways, for example 2×1000 or 1000 + 2×500.
        for (int run = 0; run < 3; run++) {
            assertEquals(2000, new GeneticSolver().compute(presence, new Restriction(10), 2000).getTotal("RUB").getValue());
        }
    }

    @Test
    void sumThatTakesEveryNoteIsPaidExactly() {
        Map<Denomination, Integer> presence = new LinkedHashMap<>();
        // 2×500 + 1×1000 = 2000, the whole stock, so the only exact payout takes every note.
        presence.put(new Denomination(1, Denomination.TYPE_NOTE, 500, "RUB"), 2);
        presence.put(new Denomination(2, Denomination.TYPE_NOTE, 1000, "RUB"), 1);
        for (int run = 0; run < 3; run++) {
            assertEquals(2000, new GeneticSolver().compute(presence, new Restriction(10), 2000).getTotal("RUB").getValue());
        }
    }
}
