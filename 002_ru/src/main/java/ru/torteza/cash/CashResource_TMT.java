/*
 * Sets up the manat: locale tm_TM, code "TMT", seven note units, eight coin units and a cash back
 * card. Getters return fields set at construction, except getCashBackCard, which builds a card on
 * each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_TMT extends BaseCashResource {

    private final Locale locale = new Locale("tm", "TM");

    private final String currency = "TMT";

    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(1.00), 3),
            new CashUnit(0x02, new Sum(5.00), 3),
            new CashUnit(0x03, new Sum(10.00), 3),
            new CashUnit(0x04, new Sum(20.00), 3),
            new CashUnit(0x05, new Sum(50.00), 3),
            new CashUnit(0x06, new Sum(100.00), 3),
            new CashUnit(0x07, new Sum(500.00), 3)
    };
    /**
     * Coin ids 0x08 to 0x0F follow the note ids 0x01 to 0x07. The 1.00 coin (0x0E) and the 1.00
     * note (0x01) share a nominal, and only the id and the third argument (4 against 3) keep them
     * apart.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x08, new Sum(0.01), 4),
            new CashUnit(0x09, new Sum(0.02), 4),
            new CashUnit(0x0A, new Sum(0.05), 4),
            new CashUnit(0x0B, new Sum(0.10), 4),
            new CashUnit(0x0C, new Sum(0.20), 4),
            new CashUnit(0x0D, new Sum(0.50), 4),
            new CashUnit(0x0E, new Sum(1.00), 4),
            new CashUnit(0x0F, new Sum(2.00), 4)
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
        return currency;
    }

    @Override
    public CashUnit[] getCoinUnits() {
        // The live array is returned, so a write into it affects every later caller.
        return coinUnits;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }

}
