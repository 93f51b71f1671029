/*
 * Sets up the Philippine peso: locale en_PH, code "PHP", seven note units, six coin units and a
 * cash back card. Getters return fields fixed at construction, and only getCashBackCard creates an
 * object per call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_PHP extends BaseCashResource {


    private final Locale locale = new Locale("en", "PH");

    private final String curency = "PHP";

    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x1, new Sum(10.00), 3),
            new CashUnit(0x2, new Sum(20.00), 3),
            new CashUnit(0x3, new Sum(50.00), 3),
            new CashUnit(0x4, new Sum(100.00), 3),
            new CashUnit(0x5, new Sum(200.00), 3),
            new CashUnit(0x6, new Sum(500.00), 3),
            new CashUnit(0x7, new Sum(1000.00), 3)
    };

    /**
     * Coin ids 0x8 to 0xD continue where the note ids stop at 0x7. The 10.00 coin and the 10.00
     * note share a nominal, so only the id and the third argument (4 here, 3 for notes) tell them
     * apart.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x8, new Sum(0.05), 4),
            new CashUnit(0x9, new Sum(0.10), 4),
            new CashUnit(0xA, new Sum(0.25), 4),
            new CashUnit(0xB, new Sum(1.00), 4),
            new CashUnit(0xC, new Sum(5.00), 4),
            new CashUnit(0xD, new Sum(10.00), 4)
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
