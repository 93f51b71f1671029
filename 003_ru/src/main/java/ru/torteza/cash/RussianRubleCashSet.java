/*
 * Supplies the Russian ruble cash set: currency code, note and coin arrays, and a cash-back card,
 * each returned by an override of BaseCashScheme. The arrays are built once per instance and
 * shared by every getter call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class RussianRubleCashSet extends BaseCashScheme{
    
    private final String currencyCode = "RUB";
    /**
     * Not in value order: 200.0 and 2000.0 sit after 5000.0 with ids 15 and 16, and ids 12 to 14
     * are unused, so a caller must not assume ascending values or gap-free ids.
     */
    private final CashUnit[] banknotes = {
                                              new CashUnit(1, new Sum(10.0  ), 3),
                                              new CashUnit(2, new Sum(50.0  ), 3),
                                              new CashUnit(3, new Sum(100.0 ), 3),
                                              new CashUnit(4, new Sum(500.0 ), 3),
                                              new CashUnit(5, new Sum(1000.0), 3),
                                              new CashUnit(6, new Sum(5000.0), 3),
                                              new CashUnit(15,new Sum(200.0 ), 3),
                                              new CashUnit(16,new Sum(2000.0), 3)
                                    };

    /**
     * Five coins, ids 7 to 11; 0.5 comes last, after 10.0, so this array is not sorted by value
     * either.
     */
    private final CashUnit[] coins = {
                                        new CashUnit(7, new Sum( 1.0  ), 4),
                                        new CashUnit(8, new Sum( 2.0  ), 4), 
                                        new CashUnit(9, new Sum( 5.0  ), 4),
                                        new CashUnit(10,new Sum( 10.0 ), 4),
                                        new CashUnit(11,new Sum( 0.5  ), 4),
                                   };               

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
