/*
 * Defines the COP scheme: six banknotes from 1000 to 50000 with ids 1 to 6, an empty coin array,
 * and a CashBackCard with 1000. CashSchemeRegistry selects it only for "COP".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class CopCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;

    public CopCashScheme() {
        currencyCode = "COP";
        // Sum(double) stores 50000.0 as 5000000 minor units, well inside the range of int.
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(1000.0), 3),
            new CashUnit(2, new Sum(2000.0), 3),
            new CashUnit(3, new Sum(5000.0), 3),
            new CashUnit(4, new Sum(10000.0), 3),
            new CashUnit(5, new Sum(20000.0), 3),
            new CashUnit(6, new Sum(50000.0), 3)
        };

        // This array is empty, so findCoin returns null for every nominal in this currency.
        coins = new CashUnit[] {
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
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
