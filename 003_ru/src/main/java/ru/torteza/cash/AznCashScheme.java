/*
 * Defines the AZN scheme: six banknotes from 1 to 100 with ids 1 to 6, an empty coin array, and a
 * CashBackCard with 100, where AED uses 1000. CashSchemeRegistry selects it for "AZN" or "AZ".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class AznCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;
  
    public AznCashScheme() {
        currencyCode = "AZN";
        // The 1.0 note is stored as 100 minor units and the 100.0 note as 10000.
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(1.0), 3),
            new CashUnit(2, new Sum(5.0), 3),
            new CashUnit(3, new Sum(10.0), 3),
            new CashUnit(4, new Sum(20.0), 3),
            new CashUnit(5, new Sum(50.0), 3),          
            new CashUnit(6, new Sum(100.0), 3)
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
        // Builds a new card on each call, so no two callers get the same instance.
        return new CashBackCard(100, new Sum());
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
