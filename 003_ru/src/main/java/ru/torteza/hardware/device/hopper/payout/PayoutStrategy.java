/*
 * Maps available coin counts per denomination to the counts to dispense for a sum.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.util.Map;

public interface PayoutStrategy {
    Map<Denomination2, Integer> computePayout(Map<Denomination2, Integer> denominations, int sumPayout);
}
