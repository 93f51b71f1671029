/*
 * Defines the scheme selected by "EUR" or "EU", while "EUR2" selects EuroCashSet instead. It holds
 * seven banknotes from 5 to 500 with ids 101 to 107 and seven coins with ids 108 to 114.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class EurCashScheme 
    extends BaseCashScheme
    implements CashScheme {
    
    private final CashUnit[] banknotes;
    private final CashUnit[] coins;
    private final String currencyCode;

    public EurCashScheme() {
        currencyCode = "EUR";
        // Ids start at 101 here instead of 1 as in most shown schemes, so units of this scheme
        // keep ids distinct from theirs.
        banknotes = new CashUnit[] {
            new CashUnit(101, new Sum(5.0), 3),
            new CashUnit(102, new Sum(10.0), 3),
            new CashUnit(103, new Sum(20.0), 3),
            new CashUnit(104, new Sum(50.0), 3),
            new CashUnit(105, new Sum(100.0), 3),
            new CashUnit(106, new Sum(200.0), 3),
            new CashUnit(107, new Sum(500.0), 3)
        };

        // Coins are not in nominal order: 0.02 and 0.05 come last. findCoin scans the whole array
        // with Sum.equals, so the order does not change which coin is found. There is no 0.01
        // coin, so findCoin(new Sum(0.01)) returns null.
        coins = new CashUnit[] {
            new CashUnit(108, new Sum(.1), 4),
            new CashUnit(109, new Sum(.2), 4),
            new CashUnit(110, new Sum(.5), 4),
            new CashUnit(111, new Sum(1.0), 4),
            new CashUnit(112, new Sum(2.0), 4),
            new CashUnit(113, new Sum(.02), 4),
            new CashUnit(114, new Sum(.05), 4)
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
        return coins;
    }
}
