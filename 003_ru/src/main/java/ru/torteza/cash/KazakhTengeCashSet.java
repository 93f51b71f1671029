/*
 * Supplies the tenge cash set: currency code, note and coin arrays, and a cash-back card, all
 * returned by overrides of BaseCashScheme. It is the only set here that also overrides getScale,
 * fixing it at 100. The arrays are created once per instance and shared by every getter call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class KazakhTengeCashSet extends BaseCashScheme{
    private final String currencyCode = "KZT";
    /**
     * Six notes, ids 1 to 6, each with 3 as last argument, listed in ascending value.
     */
    private final CashUnit [] banknotes = { 
                                            new CashUnit(1, new Sum (200.0  ),3),
                                            new CashUnit(2, new Sum(500.0   ),3),
                                            new CashUnit(3, new Sum(1000.0  ),3),
                                            new CashUnit(4, new Sum(2000.0  ),3),
                                            new CashUnit(5, new Sum(5000.0  ),3),
                                            new CashUnit(6, new Sum(10000.0 ),3)
                                         };
    /**
     * Seven coins with ids 7 to 13 continuing from the notes; the largest coin, 100.0, is below
     * the smallest note, 200.0.
     */
    private final CashUnit [] coins = {
                                            new CashUnit(7, new Sum ( 1.0  ),4),
                                            new CashUnit(8, new Sum ( 2.0  ),4),
                                            new CashUnit(9, new Sum ( 5.0  ),4),
                                            new CashUnit(10,new Sum ( 10.0 ),4),
                                            new CashUnit(11,new Sum ( 20.0 ),4),
                                            new CashUnit(12,new Sum ( 50.0 ),4),
                                            new CashUnit(13,new Sum ( 100.0),4)
                                          };

    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Passes 2000 as the first argument where every other set here passes 1000; a fresh card
        // is made on each call.
        return new CashBackCard(2000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return this.currencyCode;
    }

    @Override
    public final CashUnit[] getCoins() {
        return this.coins;
    }

    /**
     * Returns the constant 100 in place of the inherited value; it does not depend on the arrays
     * above.
     */
    @Override
    public final int getScale() {
        return 100;
    }
}
