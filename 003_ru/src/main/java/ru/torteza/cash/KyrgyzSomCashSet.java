/*
 * Supplies the Kyrgyz som cash set: currency code, note and coin arrays built once per instance,
 * and a cash-back card made per call, each returned through an override of BaseCashScheme. The
 * getters hand out the same array objects every time.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class KyrgyzSomCashSet extends BaseCashScheme{
    private final String currencyCode = "KGS";
    /**
     * Ten notes, ids 1 to 10, ascending from 1.0; the 1.0, 5.0 and 10.0 values also appear among
     * the coins, so an entry's value alone does not tell which array it came from.
     */
    private final CashUnit[] banknotes = {
                                          new CashUnit(1 ,new Sum (1.0   ), 3),
                                          new CashUnit(2 ,new Sum (5.0   ), 3),
                                          new CashUnit(3 ,new Sum (10.0  ), 3),
                                          new CashUnit(4 ,new Sum (20.0  ), 3),
                                          new CashUnit(5 ,new Sum (50.0  ), 3),
                                          new CashUnit(6 ,new Sum (100.0 ), 3),
                                          new CashUnit(7 ,new Sum (200.0 ), 3),
                                          new CashUnit(8 ,new Sum (500.0 ), 3),
                                          new CashUnit(9 ,new Sum (1000.0), 3),
                                          new CashUnit(10,new Sum (5000.0), 3)
                                          };

    /**
     * Four coins with ids 11 to 14 and values 1, 3, 5 and 10.
     */
    private final CashUnit[] coins = {
                                          new CashUnit(11,new Sum (1.0), 4),
                                          new CashUnit(12,new Sum (3.0), 4), 
                                          new CashUnit(13,new Sum (5.0), 4),
                                          new CashUnit(14,new Sum (10.0), 4)
                                     }; 

    /**
     * Returns the shared field array; writes into it by a caller affect later calls.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }
    
    @Override
    public final CashBackCard getCashBackCard() {
        // Builds a new card on each call.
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
