/*
 * Supplies the Moroccan dirham cash set via BaseCashScheme overrides: a currency code, fixed note
 * and coin arrays shared by all getter calls, and a cash-back card built anew each time.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class MoroccanDirhamCashSet extends BaseCashScheme{
    private final String currencyCode = "MAD";
    /**
     * Four notes, ids 1 to 4, ascending from 20.0 to 200.0.
     */
    private final CashUnit[] banknotes = {
                                              new CashUnit(1, new Sum(20.0  ), 3),
                                              new CashUnit(2, new Sum(50.0  ), 3),
                                              new CashUnit(3, new Sum(100.0 ), 3),
                                              new CashUnit(4, new Sum(200.0 ), 3)
                                         };
    
    /**
     * Five coins with ids 5 to 9, from 0.5 to 10.0, all below the smallest note.
     */
    private final CashUnit[] coins = {
                                           new CashUnit(5, new Sum(0.5      ), 4),
                                           new CashUnit(6, new Sum(1.0      ), 4),
                                           new CashUnit(7, new Sum(2.0      ), 4),
                                           new CashUnit(8, new Sum(5.0      ), 4),
                                           new CashUnit(9, new Sum(10.0     ), 4)
                                         };

    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // A fresh card per call.
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public final String getCurrencyCode() {
        return this.currencyCode;
    }
    /**
     * Returns the shared coin array itself.
     */
    @Override
    public final CashUnit[] getCoins() {
        return this.coins;
    }

}
