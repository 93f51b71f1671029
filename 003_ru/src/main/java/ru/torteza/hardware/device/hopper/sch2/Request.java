/*
 * Immutable holder for one request: the hopper id, coin count, cash unit, listener and sub flag
 * are fixed by the constructor and only read back through getters, and toString lists all five.
 */
package ru.torteza.hardware.device.hopper.sch2;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.HopperListener;

final class Request {
    private final int hopperId;
    private final int count;
    private final CashUnit cashUnit;
    private final HopperListener listener;
    private final boolean sub;

    /**
     * Stores the arguments as given with no null or range checks, so a null cashUnit or listener
     * is accepted and appears as null in toString.
     */
    public Request(int hopperId, int count, CashUnit cashUnit, HopperListener listener, boolean sub) {
        this.hopperId = hopperId;
        this.count = count;
        this.cashUnit = cashUnit;
        this.listener = listener;
        this.sub = sub;
    }

    public final CashUnit getCashUnit() {
        return cashUnit;
    }

    public final int getCount() {
        return count;
    }

    public final int getHopperId() {
        return hopperId;
    }

    public final HopperListener getListener() {
        return listener;
    }

    public final boolean isSub() {
        return sub;
    }

    @Override
    public final String toString() {
        return new StringBuilder("Request{hopperId=").append(hopperId)
                .append(", count=").append(count)
                .append(", cashUnit=").append(cashUnit)
                .append(", listener=").append(listener)
                .append(", sub=").append(sub)
                .append('}').toString();
    }
}
