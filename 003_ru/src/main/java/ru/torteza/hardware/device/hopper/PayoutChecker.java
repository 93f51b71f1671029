/*
 * Decides whether a payout sum may go ahead, given the current unit counts and the sum already
 * unloaded.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

public interface PayoutChecker {
    boolean canPayout(Map<CashUnit, Integer> units, int sumPayout, int sumUnloaded);
}
