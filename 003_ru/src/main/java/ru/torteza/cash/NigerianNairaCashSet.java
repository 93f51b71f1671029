/*
 * Supplies the Nigerian naira cash set through BaseCashScheme overrides: currency code, eight note
 * entries, no coin entries and a cash-back card created per call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class NigerianNairaCashSet extends BaseCashScheme{
    private final String currencyCode = "NGN";
    /**
     * Eight notes, ids 1 to 8, ascending from 5.0 to 1000.0, each with 3 as last argument.
     */
    private final CashUnit[] banknotes = {
                                             new CashUnit(1, new Sum(5.0    ), 3),
                                             new CashUnit(2, new Sum(10.0   ), 3),
                                             new CashUnit(3, new Sum(20.0   ), 3),
                                             new CashUnit(4, new Sum(50.0   ), 3),
                                             new CashUnit(5, new Sum(100.0  ), 3),
                                             new CashUnit(6, new Sum(200.0  ), 3),
                                             new CashUnit(7, new Sum(500.0  ), 3),
                                             new CashUnit(8, new Sum(1000.0 ), 3)
                                         };

    /**
     * Empty rather than null, so getCoins returns a zero-length array and any iteration over it
     * does nothing.
     */
    private final CashUnit[] coins = {};

    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // A new card object on each call.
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
