/*
 * Checks that the manually driven stub ignores a note pushed through its control while disabled
 * and, once enabled, both announces the note to listeners and stores it in the cash permitter.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashPermitter;
import ru.torteza.cash.unit.CashUnit;

class DriverManualTest {

    @Test
    void aNoteFromTheControlIsAnnouncedAndStoredOnlyWhileEnabled() {
        final List<CashUnit> stored = new ArrayList<>();
        final List<CashUnit> announced = new ArrayList<>();
        final DriverManual driver = new DriverManual();
        driver.addListener(announced::add);
        // The permitter allows every sum and unit and records each addCash call, so stored shows
        // whether the driver handed the note over.
        driver.setCashStorage(new CashPermitter() {
            public boolean sumPermit(Sum sum) { return true; }
            public boolean cashPermit(CashUnit cashUnit) { return true; }
            public Sum getCurrentSum() { return null; }
            public Sum getMaximumSum() { return null; }
            public Sum getAllowedSum() { return null; }
            public void addCash(CashUnit moneyUnit) { stored.add(moneyUnit); }
            public void addCbc(CashBackCard cbc) { }
        });

        // Before enable the note is dropped: neither the listener nor the storage sees it.
        driver.getDriverControl().onProtectedNote(2);
        assertTrue(announced.isEmpty() && stored.isEmpty());

        driver.enable(Collections.<CashUnit>emptySet(), Collections.<CashUnit>emptySet());
        driver.getDriverControl().onProtectedNote(2);
        assertEquals(1, announced.size());
        // Control argument 2 is expected to become a single note of nominal 50, passed once to the
        // listener and once to storage.
        assertEquals(new Sum(50.0), announced.get(0).getNominal());
        assertEquals(1, stored.size());
    }
}
