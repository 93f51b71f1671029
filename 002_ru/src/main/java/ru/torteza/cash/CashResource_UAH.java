/*
 * Sets up the hryvnia: locale uk_UA, code "UAH", nine note units from 1 to 500, no coin units and
 * a cash back card. Getters return their fields, and only getCashBackCard allocates, once per
 * call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_UAH extends BaseCashResource {


    private final Locale locale = new Locale("uk", "UA");

    private final String currency = "UAH";


    private final CashUnit[] cashUnits = new CashUnit[] {
            new CashUnit(0x1, new Sum(1.00), 3),
            new CashUnit(0x2, new Sum(2.00), 3),
            new CashUnit(0x3, new Sum(5.00), 3),
            new CashUnit(0x4, new Sum(10.00), 3),
            new CashUnit(0x5, new Sum(20.00), 3),
            new CashUnit(0x6, new Sum(50.00), 3),
            new CashUnit(0x7, new Sum(100.00), 3),
            new CashUnit(0x8, new Sum(200.00), 3),
            new CashUnit(0x9, new Sum(500.00), 3)
    };
    /**
     * The array has zero length, so any loop over getCoinUnits runs no iterations rather than
     * hitting null.
     */
    private final CashUnit[] coinUnits = new CashUnit[] {
    };

    @Override
    public CashUnit[] getCashUnits() {
        // Returns the field array itself, so changing an element changes it for all callers.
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
