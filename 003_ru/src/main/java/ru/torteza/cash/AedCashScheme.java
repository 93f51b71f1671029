/*
 * Defines the AED scheme: eight banknotes from 5 to 1000 with ids 1 to 8, no coins, and a
 * CashBackCard built on each call. CashSchemeRegistry builds it for "AED" or "AE" and forwards its
 * CashScheme calls here.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class AedCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;

    public AedCashScheme() {
        currencyCode = "AED";
        // Sum(double) stores each nominal as minor units, rounding nominal*100, so 5.0 becomes 500
        // and 1000.0 becomes 100000. Every banknote here takes 3 as its third argument.
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(5.0), 3),
            new CashUnit(2, new Sum(10.0), 3),
            new CashUnit(3, new Sum(20.0), 3),
            new CashUnit(4, new Sum(50.0), 3),
            new CashUnit(5, new Sum(100.0), 3),
            new CashUnit(6, new Sum(200.0), 3),
            new CashUnit(7, new Sum(500.0), 3),
            new CashUnit(8, new Sum(1000.0), 3)
        };

        // This is an empty array, not null, so CashSchemeRegistry.findCoin loops over nothing and
        // returns null for any nominal.
        coins = new CashUnit[] {
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
        // Returns the same array on every call, not a copy.
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public final CashUnit[] getCoins() {
        return coins;
    }
}
