/*
 * Defines the BGN scheme: six banknotes from 1 to 50 with ids 1 to 6, and a CashBackCard with 1000
 * and an empty Sum. CashSchemeRegistry selects it only for the exact code "BGN".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class BgnCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private CashUnit[] coins;
    private final String currencyCode;

    public BgnCashScheme() {
        currencyCode = "BGN";
        // Ids restart at 1 in each scheme, so an id alone does not identify a unit's currency.
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(1.0), 3),
            new CashUnit(2, new Sum(2.0), 3),
            new CashUnit(3, new Sum(5.0), 3),
            new CashUnit(4, new Sum(10.0), 3),
            new CashUnit(5, new Sum(20.0), 3),
            new CashUnit(6, new Sum(50.0), 3)
        };

        coins = new CashUnit[] {
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // A new card is built on every call.
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public final CashUnit[] getCoins() {
        return null;
    }
}
