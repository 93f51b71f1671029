/*
 * Supplies the Macedonian denar cash set through BaseCashScheme overrides: a currency code, note
 * and coin arrays fixed at construction, and a cash-back card built on each call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class MacedonianDenarCashSet extends BaseCashScheme{
    private final String currencyCode = "MKD";
    /**
     * Note ids run 370 to 375 and coin ids start at 385, so ids are not contiguous across the two
     * arrays.
     */
    private final CashUnit [] banknotes = {
                                            new CashUnit(370, new Sum(10.0   ), 3),
                                            new CashUnit(371, new Sum(50.0   ), 3),
                                            new CashUnit(372, new Sum(100.0  ), 3),
                                            new CashUnit(373, new Sum(500.0  ), 3),
                                            new CashUnit(374, new Sum(1000.0 ), 3),
                                            new CashUnit(375, new Sum(5000.0 ), 3)
                                          };

    /**
     * Five coins in ascending value; the top coin, 50.0, is above the smallest note, 10.0, and
     * equals another note value, so the two ranges overlap.
     */
    private final CashUnit [] coins = {
                                            new CashUnit(385, new Sum (1.0   ), 4),
                                            new CashUnit(386, new Sum (2.0   ), 4),
                                            new CashUnit(387, new Sum (5.0   ), 4),
                                            new CashUnit(388, new Sum (10.0  ), 4),
                                            new CashUnit(389, new Sum (50.0  ), 4)
                                          };

    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Returns a newly constructed card every call.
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
