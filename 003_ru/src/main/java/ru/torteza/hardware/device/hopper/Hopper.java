/*
 * Contract for a coin hopper driver. It pays out a sum or a queued PayoutOperation, takes coins
 * into a Keeper, can be halted and reports whether it is busy. Progress goes to the HopperListener
 * that the caller passes in.
 */
package ru.torteza.hardware.device.hopper;

import java.io.IOException;

import ru.torteza.cash.Keeper;

public interface Hopper {
    void payoutSum(HopperListener payoutListener, int sumPayout, Keeper keeper) throws HopperException, IOException;

    void halt() throws HopperException, IOException;

    Keeper getKeeper();

    void payout(PayoutOperation payoutOperation) throws HopperException, IOException;

    void startInput(Keeper coinCollector, HopperListener coinInputListener) throws HopperException, IOException;

    boolean isBusy();
}
