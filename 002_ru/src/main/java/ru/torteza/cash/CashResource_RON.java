/*
 * Sets up the leu: locale ro_RO, code "RON", seven note units, four coin units from 0.01 to 0.50,
 * and a cash back card. Getters return their fields as set, and the card is rebuilt on each
 * getCashBackCard call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_RON extends BaseCashResource {

    private final Locale locale = new Locale("ro", "RO");


    private final String curency = "RON";

    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(1.00), 3),
            new CashUnit(0x02, new Sum(5.00), 3),
            new CashUnit(0x03, new Sum(10.00), 3),
            new CashUnit(0x04, new Sum(50.00), 3),
            new CashUnit(0x05, new Sum(100.00), 3),
            new CashUnit(0x06, new Sum(200.00), 3),
            new CashUnit(0x07, new Sum(500.00), 3),
    };
    /**
     * Ids 0x08 to 0x0B continue the note ids 0x01 to 0x07, which keeps every id in this resource
     * distinct.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x08, new Sum(0.01), 4),
            new CashUnit(0x09, new Sum(0.05), 4),
            new CashUnit(0x0A, new Sum(0.10), 4),
            new CashUnit(0x0B, new Sum(0.50), 4)
    };

    @Override
    public CashUnit[] getCashUnits() {
        // Returns the array instance itself, so a caller that writes an element alters the table
        // that others see.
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
