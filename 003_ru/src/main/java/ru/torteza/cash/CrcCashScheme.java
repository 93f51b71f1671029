/*
 * Defines the CRC scheme: six banknotes from 1000 to 50000 with ids 1 to 6, and six coins from 5
 * to 500 with ids 7 to 12. CashSchemeRegistry selects it for "CRC" or "CR".
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class CrcCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;

    public CrcCashScheme() {
        currencyCode = "CRC";
        banknotes = new CashUnit[] {
            new CashUnit(1, new Sum(1000.0), 3),
            new CashUnit(2, new Sum(2000.0), 3),
            new CashUnit(3, new Sum(5000.0), 3),
            new CashUnit(4, new Sum(10000.0), 3),
            new CashUnit(5, new Sum(20000.0), 3),
            new CashUnit(6, new Sum(50000.0), 3)
        };

        // The largest coin is 500 and the smallest banknote 1000, so no nominal appears in both
        // arrays. findBanknote and findCoin each search only their own array. Coins take 4 as
        // their third argument.
        coins = new CashUnit[] {
            new CashUnit(7, new Sum(5.0), 4),
            new CashUnit(8, new Sum(10.0), 4),
            new CashUnit(9, new Sum(25.0), 4),
            new CashUnit(10, new Sum(50.0), 4),
            new CashUnit(11, new Sum(100.0), 4),
            new CashUnit(12, new Sum(500.0), 4)
        };
    }

    @Override
    public final CashUnit[] getBanknotes() {
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Each call builds a new card with 1000 and a zero Sum.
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
