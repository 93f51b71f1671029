/*
 * Supplies the dirham settings for the cash module: a locale, the code "MAD", four note units,
 * five coin units and a cash back card. Every getter returns a field fixed at construction, except
 * getCashBackCard, which builds a new card on each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_MAD extends BaseCashResource {


    private final Locale locale = new Locale("ma", "MA");

    private final String currency = "MAD";


    /**
     * Ids 0x01 to 0x09 run across both tables with no overlap. Every note takes 3 as its third
     * argument and every coin takes 4.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(20.00), 3),
            new CashUnit(0x02, new Sum(50.00), 3),
            new CashUnit(0x03, new Sum(100.00), 3),
            new CashUnit(0x04, new Sum(200.00), 3)
    };
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x05, new Sum(0.50), 4),
            new CashUnit(0x06, new Sum(1.00), 4),
            new CashUnit(0x07, new Sum(2.00), 4),
            new CashUnit(0x08, new Sum(5.00), 4),
            new CashUnit(0x09, new Sum(10.00), 4)
    };

    @Override
    public CashUnit[] getCashUnits() {
        // The array itself is returned, not a copy, so a caller that writes into it changes this
        // table.
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }

}
