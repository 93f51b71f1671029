/*
 * Supplies the Nepalese rupee cash set: a currency code, six note entries and an empty coin array,
 * plus a cash-back card made on each call, all through BaseCashScheme overrides.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class NepaleseRupeeCashSet extends BaseCashScheme{
    private final String currencyCode = "NPR";
    /**
     * Six notes, ids 1 to 6, ascending from 10.0 to 1000.0.
     */
    private final CashUnit[] banknotes = {
                                             new CashUnit(1, new Sum(10.0 ), 3),
                                             new CashUnit(2, new Sum(20.0 ), 3),
                                             new CashUnit(3, new Sum(50.0 ), 3),
                                             new CashUnit(4, new Sum(100.0), 3),
                                             new CashUnit(5, new Sum(500.0), 3),
                                             new CashUnit(6, new Sum(1000.0),3)
                                        };

    /**
     * A zero-length array rather than null, so getCoins gives callers an array whose loops run
     * zero times and whose length is 0.
     */
    private final CashUnit[] coins = {};


    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Builds a new card every call.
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
