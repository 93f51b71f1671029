/*
 * No-op HopperListener that subclasses extend to override only the callbacks they need.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

public class HopperAdapter implements HopperListener {
    private boolean ready = true;

    public HopperAdapter() {
    }

    /**
     * The argument's value is ignored, so any call to this constructor starts the listener as not
     * ready. The flag is private and only constructors set it, so with isReady final it keeps that
     * value.
     */
    public HopperAdapter(boolean needSub) {
        this.ready = false;
    }

    @Override
    public void onDispensed(int sumDispensed) {
    }

    @Override
    public void attachKeeper(Keeper keeper) {
    }

    @Override
    public void reset() {

    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    @Override
    public void onUnitsChanged(Map<CashUnit, Integer> units) {

    }

}
