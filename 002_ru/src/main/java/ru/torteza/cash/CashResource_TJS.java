/*
 * Sets up the somoni: locale tg_TJ, code "TJS", nine note units from 1 to 500 including a 3.00
 * nominal, no coin units, and a cash back card. The getters return fixed fields.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_TJS extends BaseCashResource {

    private final Locale locale = new Locale("tg", "TJ");

    private final String curency = "TJS";

    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(1.00), 3),
            new CashUnit(0x02, new Sum(3.00), 3),
            new CashUnit(0x03, new Sum(5.00), 3),
            new CashUnit(0x04, new Sum(10.00), 3),
            new CashUnit(0x05, new Sum(20.00), 3),
            new CashUnit(0x06, new Sum(50.00), 3),
            new CashUnit(0x07, new Sum(100.00), 3),
            new CashUnit(0x08, new Sum(200.00), 3),
            new CashUnit(0x09, new Sum(500.00), 3),
    };

    /**
     * The array is empty, not null, so getCoinUnits yields a zero-length array.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
    };

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        // A new card is built on every call from 1000 and a new Sum, so callers never share one
        // instance.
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
