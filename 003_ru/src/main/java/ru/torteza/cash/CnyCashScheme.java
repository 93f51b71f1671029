/*
 * Defines the CNY scheme: seven banknotes from 1 to 100 with ids 3001 to 3007, a CashBackCard with
 * 3000, and no coin array at all. CashSchemeRegistry selects it only for "CNY".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class CnyCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final String currencyCode;

    public CnyCashScheme() {
        currencyCode = "CNY";
        banknotes = new CashUnit[] {
            new CashUnit(3001, new Sum(1.0), 3),
            new CashUnit(3002, new Sum(2.0), 3),
            new CashUnit(3003, new Sum(5.0), 3),
            new CashUnit(3004, new Sum(10.0), 3),
            new CashUnit(3005, new Sum(20.0), 3),
            new CashUnit(3006, new Sum(50.0), 3),
            new CashUnit(3007, new Sum(100.0), 3)
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Here the card takes 3000, where most other schemes shown use 1000.
        return new CashBackCard(3000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public final CashUnit[] getCoins() {
        // Returns null, not an empty array. CashSchemeRegistry.findCoin checks for null first and
        // then returns null.
        return null;
    }
}
