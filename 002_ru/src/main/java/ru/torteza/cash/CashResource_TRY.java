/*
 * Sets up the lira: locale tr_TR, code "TRY", six note units, two coin units and a cash back card.
 * Getters return fields fixed at construction, and getCashBackCard builds a new card on each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_TRY extends BaseCashResource {

    private final Locale locale = new Locale("tr", "TR");

    private final String curency = "TRY";

    private final CashUnit[] cashUnits = new CashUnit[] {
            new CashUnit(0x1, new Sum(5.00), 3),
            new CashUnit(0x2, new Sum(10.00), 3),
            new CashUnit(0x3, new Sum(20.00), 3),
            new CashUnit(0x4, new Sum(50.00), 3),
            new CashUnit(0x5, new Sum(100.00), 3),
            new CashUnit(0x6, new Sum(200.00), 3)
    };
    /**
     * There are only the 0.50 and 1.00 coins, with ids 0x07 and 0x08 following the notes' 0x1 to
     * 0x6. Each coin takes 4 as its third argument, where notes take 3.
     */
    private final CashUnit[] coinUnits = new CashUnit[] {
            new CashUnit(0x07, new Sum(0.50), 4),
            new CashUnit(0x08, new Sum(1.00), 4)
    };

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        return new CashBackCard(1000, new Sum());
    }

    @Override
    public String getCurrency() {
        return curency;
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
