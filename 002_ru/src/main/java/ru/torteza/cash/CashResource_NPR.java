/*
 * Sets up the rupee: locale np_NP, code "NPR", six note units, an empty coin table and a cash back
 * card. The getters return fixed fields, and getCashBackCard builds a new card on each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_NPR extends BaseCashResource {

    private final Locale locale = new Locale("np", "NP");

    private final String curency = "NPR";
    /**
     * Ids 0x01 to 0x06 follow ascending nominal, and each unit takes 3 as its third argument.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(10.00), 3),
            new CashUnit(0x02, new Sum(20.00), 3),
            new CashUnit(0x03, new Sum(50.00), 3),
            new CashUnit(0x04, new Sum(100.00), 3),
            new CashUnit(0x05, new Sum(500.00), 3),
            new CashUnit(0x06, new Sum(1000.00), 3),
    };

    /**
     * This is a zero-length array, so getCoinUnits never returns null for this currency.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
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
