/*
 * Supplies the Turkmen manat cash set: currency code, note and coin arrays, and a cash-back card,
 * all exposed by overrides of BaseCashScheme. The arrays are created once per instance and handed
 * out by reference, and the card is rebuilt on each call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class TurkmenManatCashSet extends BaseCashScheme{
    private final String currencyCode = "TMT";
    /**
     * Seven notes, ids 1 to 7, ascending from 1.0 to 500.0.
     */
    private final CashUnit[] banknotes = {
                                            new CashUnit(1, new Sum( 1.0 ), 3),
                                            new CashUnit(2, new Sum( 5.0 ), 3),
                                            new CashUnit(3, new Sum( 10.0), 3),
                                            new CashUnit(4, new Sum( 20.0), 3),
                                            new CashUnit(5, new Sum( 50.0), 3),
                                            new CashUnit(6, new Sum( 100.0),3),
                                            new CashUnit(7, new Sum( 500.0),3)
                                          };
    /**
     * Eight coins with ids 8 to 15, from 0.01 to 2.0; 1.0 appears here under id 14 and among the
     * notes under id 1, so value and id are not interchangeable.
     */
    private final CashUnit[] coins = {
                                            new CashUnit(8, new Sum (0.01 ), 4),
                                            new CashUnit(9, new Sum (0.02 ), 4),
                                            new CashUnit(10,new Sum (0.05 ), 4),
                                            new CashUnit(11,new Sum (0.1  ), 4),
                                            new CashUnit(12,new Sum (0.2  ), 4),
                                            new CashUnit(13,new Sum (0.5  ), 4),
                                            new CashUnit(14,new Sum (1.0  ), 4),
                                            new CashUnit(15,new Sum (2.0  ), 4)
                                          };
 
    /**
     * Returns the field array itself, not a copy.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // A new card every call.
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
