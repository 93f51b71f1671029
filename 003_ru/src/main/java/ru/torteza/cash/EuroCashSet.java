/*
 * Supplies the euro cash set: a currency code, one array of note entries and one of coin entries,
 * and a cash-back card, each exposed through an override of BaseCashScheme. The arrays are built
 * by field initializers once per instance and the getters return those same array objects on every
 * call, while the card is created anew each time.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class EuroCashSet  extends BaseCashScheme{
    private final String currencyCode = "EUR";
    /**
     * Seven notes with ids 101 to 107, each given 3 as its last constructor argument; the ids
     * carry on into the coin array without overlapping.
     */
    private final CashUnit[] banknotes = {
                                          new CashUnit(101, new Sum (5.0     ), 3),
                                          new CashUnit(102, new Sum (10.0    ), 3),
                                          new CashUnit(103, new Sum (20.0    ), 3),
                                          new CashUnit(104, new Sum (50.0    ), 3),
                                          new CashUnit(105, new Sum (100.0   ), 3),
                                          new CashUnit(106, new Sum (200.0   ), 3),
                                          new CashUnit(107, new Sum (500.0   ), 3)
                                         };
    /**
     * Coin ids run 108 to 114, each with 4 as last argument; the entries are not in value order,
     * since 0.02 and 0.05 come after 2.0, so a caller that needs ascending values must sort them
     * itself.
     */
    private final CashUnit[] coins = {
                                          new CashUnit(108, new Sum (0.1     ), 4),
                                          new CashUnit(109, new Sum (0.2     ), 4),
                                          new CashUnit(110, new Sum (0.5     ), 4),
                                          new CashUnit(111, new Sum (1.0     ), 4),
                                          new CashUnit(112, new Sum (2.0     ), 4),
                                          new CashUnit(113, new Sum (0.02    ), 4),
                                          new CashUnit(114, new Sum (0.05    ), 4)
                                         };

    /**
     * Returns the field's array itself, not a copy, so an element a caller writes into it is seen
     * by every later call on this instance.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    /**
     * A new CashBackCard is built on every call, so changes to one returned card never reach the
     * next caller.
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
