/*
 * Static helpers for cash-register code: cleaning text before it reaches the device and choosing
 * the change amount for an operation.
 */
package ru.torteza.hardware.device.print.kkm;

import ru.torteza.operation.Operation;

public final class KkmUtils {

    private KkmUtils() {
    }

    public static String sanitize(String s) {
        // \p{C} covers control, format, unassigned, private-use and surrogate characters, so
        // "A\tB" becomes "A?B"; null passes through unchanged.
        return s == null ? null : s.replaceAll("\\p{C}", "?");
    }

    // payback type 2 returns the change as a pin code
    public static int getChangeSum(Operation oper) {
        if (oper.getPaybackType() == 2 && oper.getPinCodeNominal() != null) {
            return oper.getPinCodeNominal().getBasicSum();
        } else if (oper.getPaybackType() != 2) {
            return oper.getSumResult().getChange().getBasicSum();
        } else {
            return 0;
        }
    }

}
