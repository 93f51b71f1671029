/*
 * Gives each subclass a scale of 1, so CashSchemeRegistry.findCoin compares coin nominals
 * unchanged.
 */
package ru.torteza.cash;

public abstract class BaseCashScheme implements CashScheme {

    @Override
    public int getScale() {
        return 1;
    }

}
