/*
 * Supplies the Turkish lira cash set via BaseCashScheme overrides: a currency code, note and coin
 * arrays built once per instance, and a cash-back card made per call.
 */
package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public final class TurkishLiraCashSet extends BaseCashScheme {
    private final String currencyCode = "TRY";
    /**
     * Six notes, ids 1 to 6, ascending from 5.0 to 200.0.
     */
    private final CashUnit[] banknotes = {
                                            new CashUnit(1, new Sum(5.0  ), 3),
                                            new CashUnit(2, new Sum(10.0 ), 3),
                                            new CashUnit(3, new Sum(20.0 ), 3),
                                            new CashUnit(4, new Sum(50.0 ), 3),
                                            new CashUnit(5, new Sum(100.0), 3),
                                            new CashUnit(6, new Sum(200.0), 3)
                                        };
    /**
     * Two coins, ids 7 and 8, worth 0.5 and 1.0, both below the smallest note.
     */
    private final CashUnit[] coins = {
                                            new CashUnit(7, new Sum( 0.5), 4),
                                            new CashUnit(8, new Sum( 1.0), 4)
                                        };

    @Override
    public final CashUnit[] getBanknotes() {
        return this.banknotes;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        // Constructs a new card each call.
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
