/*
 * Defines the BYN scheme: seven banknotes from 5 to 500 with ids 1 to 7, and eight coins from 0.01
 * to 2 with ids 8 to 15, so no id appears in both arrays. CashSchemeRegistry selects it for "BYN"
 * or "BY".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class BynCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;

    public BynCashScheme() {
        currencyCode = "BYN";
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(5.0), 3),
            new CashUnit(2, new Sum(10.0), 3),
            new CashUnit(3, new Sum(20.0), 3),
            new CashUnit(4, new Sum(50.0), 3),
            new CashUnit(5, new Sum(100.0), 3),          
            new CashUnit(6, new Sum(200.0), 3),
            new CashUnit(7, new Sum(500.0), 3)
        };

        // Sum(double) rounds nominal*100, so .01 is stored as 1 minor unit and .5 as 50. findCoin
        // matches them with Sum.equals, which compares minor units and currency. Coins take 4 as
        // their third argument, while banknotes take 3.
        coins = new CashUnit[] {
            new CashUnit(8, new Sum(.01), 4),
            new CashUnit(9, new Sum(.02), 4),
            new CashUnit(10, new Sum(.05), 4),
            new CashUnit(11, new Sum(.1), 4),
            new CashUnit(12, new Sum(.2), 4),
            new CashUnit(13, new Sum(.5), 4),
            new CashUnit(14, new Sum(1.0), 4),
            new CashUnit(15, new Sum(2.0), 4)
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Each call returns a new card holding 1000 and a zero Sum.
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
