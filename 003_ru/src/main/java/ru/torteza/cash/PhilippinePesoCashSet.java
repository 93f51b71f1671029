/*
 * Supplies the Philippine peso cash set: currency code, note and coin arrays built once per
 * instance, and a cash-back card made per call, each exposed by an override of BaseCashScheme. The
 * getters return the same arrays every time, so callers share them.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class PhilippinePesoCashSet extends BaseCashScheme{
    private final String currencyCode = "PHP";
    /**
     * Seven notes, ids 1 to 7, ascending from 10.0 to 1000.0.
     */
    private final CashUnit[] banknotes = {
                                            new CashUnit (1, new Sum( 10.0    ), 3),
                                            new CashUnit (2, new Sum( 20.0    ), 3),
                                            new CashUnit (3, new Sum( 50.0    ), 3),
                                            new CashUnit (4, new Sum( 100.0   ), 3),
                                            new CashUnit (5, new Sum( 200.0   ), 3),
                                            new CashUnit (6, new Sum( 500.0   ), 3),
                                            new CashUnit (7, new Sum( 1000.0  ), 3)  
                                        };

    /**
     * Six coins with ids 8 to 13; 0.05 and 0.25 need two decimal places, and 10.0 matches the
     * smallest note's value.
     */
    private final CashUnit[] coins = {
                                            new CashUnit (8, new Sum(0.05), 4),
                                            new CashUnit (9, new Sum(0.1 ), 4),    
                                            new CashUnit (10,new Sum(0.25), 4), 
                                            new CashUnit (11,new Sum(1.0 ), 4), 
                                            new CashUnit (12,new Sum(5.0 ), 4), 
                                            new CashUnit (13,new Sum(10.0), 4)
                                            };
     
    /**
     * Returns the field array by reference.
     */
    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Constructs a fresh card each call.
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
