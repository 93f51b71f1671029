/*
 * Holds the peso setup: locale es_MX, code "MXP", six note units, ten coin units and a cash back
 * card. Each getter returns its field unchanged, and getCashBackCard makes a new card each time.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_MXP extends BaseCashResource {


    private final Locale locale = new Locale("es", "MX");

    private final String curency = "MXP";

    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x1, new Sum(20.00), 3),
            new CashUnit(0x2, new Sum(50.00), 3),
            new CashUnit(0x3, new Sum(100.00), 3),
            new CashUnit(0x4, new Sum(200.00), 3),
            new CashUnit(0x5, new Sum(500.00), 3),
            new CashUnit(0x6, new Sum(1000.00), 3)
    };
    /**
     * The coin nominals 20, 50 and 100 repeat note nominals. A unit is therefore told apart by its
     * id (0xE to 0x10 for these coins, 0x1 to 0x3 for the notes) and by its third argument, 4
     * rather than 3.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x7, new Sum(0.10), 4),
            new CashUnit(0x8, new Sum(0.20), 4),
            new CashUnit(0x9, new Sum(0.50), 4),
            new CashUnit(0xA, new Sum(1.00), 4),
            new CashUnit(0xB, new Sum(2.00), 4),
            new CashUnit(0xC, new Sum(5.00), 4),
            new CashUnit(0xD, new Sum(10.00), 4),
            new CashUnit(0xE, new Sum(20.00), 4),
            new CashUnit(0xF, new Sum(50.00), 4),
            new CashUnit(0x10, new Sum(100.00), 4)
    };

    @Override
    public CashUnit[] getCashUnits() {
        // The array itself is returned, not a copy, so a write into it changes the table for every
        // later caller.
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
