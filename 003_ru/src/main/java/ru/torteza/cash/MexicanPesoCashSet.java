/*
 * Supplies the Mexican peso cash set: currency code, note and coin arrays, and a cash-back card,
 * each exposed through an override of BaseCashScheme. The arrays are created once per instance and
 * returned by reference, while the card is made fresh per call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class MexicanPesoCashSet extends BaseCashScheme{
    private final String currencyCode = "MXN";
    /**
     * Six notes, ids 1 to 6, ascending from 20.0 to 1000.0, each with 3 as last argument.
     */
    private final CashUnit [] banknotes = {
                                            new CashUnit(1, new Sum (20.0  ), 3),
                                            new CashUnit(2, new Sum (50.0   ), 3),
                                            new CashUnit(3, new Sum (100.0  ), 3),
                                            new CashUnit(4, new Sum (200.0  ), 3),
                                            new CashUnit(5, new Sum (500.0  ), 3),
                                            new CashUnit(6, new Sum (1000.0 ), 3)
                                          };
    /**
     * Ten coins with ids 7 to 16, from 0.1 up to 100.0; 20.0, 50.0 and 100.0 occur both here and
     * among the notes under different ids. The trailing comma after the last entry is legal Java
     * and adds no element.
     */
    private final CashUnit [] coins = {
                                            new CashUnit(7, new Sum (0.1    ), 4),
                                            new CashUnit(8, new Sum (0.2    ), 4),
                                            new CashUnit(9, new Sum (0.5    ), 4),
                                            new CashUnit(10,new Sum (1.0    ), 4),
                                            new CashUnit(11,new Sum (2.0    ), 4),
                                            new CashUnit(12,new Sum (5.0    ), 4),
                                            new CashUnit(13,new Sum (10.0   ), 4),
                                            new CashUnit(14,new Sum (20.0   ), 4),
                                            new CashUnit(15,new Sum (50.0   ), 4),
                                            new CashUnit(16,new Sum (100.0  ), 4),
                                         };

    /**
     * Returns the same array object on every call, not a copy.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    /**
     * Constructs a new card on each call, so callers never share one.
     */
    @Override
    public final CashBackCard getCashBackCard() {
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return this.currencyCode;
    }

    @Override
    public final CashUnit[] getCoins() {
        return this.coins;
    }
}
