package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.payout.Denomination2;
import ru.torteza.hardware.device.hopper.payout.GreedyPayout;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;

/**
 * J17: the hopper picks the change from the coins in its box, largest first, and the point's
 * change limits decide whether that set may be paid (as the hopper driver asks its checker).
 */
class ChangePayoutRuleTest {

    private static Map<CashUnit, Integer> pick(Map<CashUnit, Integer> box, int sum) {
        Map<Denomination2, Integer> presence = new HashMap<>();
        box.forEach((cu, n) -> presence.put(new Denomination2(1, cu.getNominal().getBasicSum(), cu), n));
        Map<CashUnit, Integer> units = new HashMap<>();
        new GreedyPayout(0).computePayout(presence, sum).forEach((d, n) -> units.put((CashUnit) d.getObject(), n));
        return units;
    }

    @Test
    void changeIsPickedLargestFirstAndCheckedAgainstThePointLimits(@TempDir Path dir) throws Exception {
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        CashUnit five = new CashUnit(41, new Sum(500), CashUnit.COIN);
        CashUnit ten = new CashUnit(42, new Sum(1000), CashUnit.COIN);
        Map<CashUnit, Integer> box = Map.of(five, 10, ten, 2);

        Map<CashUnit, Integer> change = pick(box, 3500);
        assertEquals(Map.of(ten, 2, five, 3), change, "two tens are all the box holds");
        assertEquals(Map.of(ten, 2, five, 1), pick(box, 2800), "never more than asked");

        PointOptions options = new PointOptions();
        options.setChangeCoinLimit((short) 5);
        options.setChangeRestLimit(200);
        ReferenceManager.getInstance().setPointOptions(options);
        ChangeLimitValidator checker = new ChangeLimitValidator();
        assertTrue(checker.canPayout(change, 3500, 10000));
        assertFalse(checker.canPayout(pick(box, 2800), 2800, 10000), "3.00 left unpaid is over the 2.00 allowed");
        options.setChangeCoinLimit((short) 4);
        assertFalse(checker.canPayout(change, 3500, 10000), "five coins are over the limit of four");
    }
}
