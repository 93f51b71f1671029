/*
 * Gives currency resources a default coin scale factor of 1, so coin nominals are compared
 * unscaled.
 */
package ru.torteza.cash;

public abstract class BaseCashResource implements CashResource {

    @Override
    public int getCoinScaleFactor() {
        return 1;
    }
}
