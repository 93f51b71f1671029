/*
 * Supplies the Romanian leu cash set via BaseCashScheme overrides: a currency code, note and coin
 * arrays fixed at construction, and a cash-back card built per call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class RomanianLeuCashSet extends BaseCashScheme{
    private final String currencyCode = "RON";
    /**
     * Seven notes, ids 1 to 7, ascending from 1.0 to 500.0.
     */
    private final CashUnit[] banknotes = {
                                        new CashUnit(1, new Sum (1.0   ), 3),
                                        new CashUnit(2, new Sum (5.0   ), 3),
                                        new CashUnit(3, new Sum (10.0  ), 3),
                                        new CashUnit(4, new Sum (50.0  ), 3),
                                        new CashUnit(5, new Sum (100.0 ), 3),
                                        new CashUnit(6, new Sum (200.0 ), 3),
                                        new CashUnit(7, new Sum (500.0 ), 3)
                                    };
    /**
     * Four coins, ids 8 to 11, from 0.01 to 0.5, all below the smallest note.
     */
    private final CashUnit[] coins = {
                                        new CashUnit(8, new Sum (0.01), 4),
                                        new CashUnit(9, new Sum (0.05), 4),
                                        new CashUnit(10,new Sum (0.1 ), 4),
                                        new CashUnit(11,new Sum (0.5 ), 4)
                                  };

    /**
     * Returns the banknotes field without the this qualifier; it is the same shared array as in
     * the other getters.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // A new card on every call.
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
