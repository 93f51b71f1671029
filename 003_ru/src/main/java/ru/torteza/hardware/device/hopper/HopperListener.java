/*
 * Callbacks a hopper uses to report dispensed sums and coin unit changes, plus readiness and reset
 * hooks.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

public interface HopperListener {

    void onDispensed(int sumDispensed);

    void attachKeeper(Keeper keeper);

    void reset();

    boolean isReady();

    void onUnitsChanged(Map<CashUnit, Integer> coins);
}
