/*
 * Sets up the naira: locale ha_NG, code "NGN", eight note units from 5 to 1000, no coin units, and
 * a cash back card made fresh on each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_NGN extends BaseCashResource {

    private final Locale locale = new Locale("ha", "NG");

    private final String currency = "NGN";

    /**
     * Ids 0x01 to 0x08 rise with the nominal, and each unit takes 3 as its third argument.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(5.00), 3),
            new CashUnit(0x02, new Sum(10.00), 3),
            new CashUnit(0x03, new Sum(20.00), 3),
            new CashUnit(0x04, new Sum(50.00), 3),
            new CashUnit(0x05, new Sum(100.00), 3),
            new CashUnit(0x06, new Sum(200.00), 3),
            new CashUnit(0x07, new Sum(500.00), 3),
            new CashUnit(0x08, new Sum(1000.00), 3)
    };
    /**
     * The array is empty rather than null, so callers that iterate over getCoinUnits simply do
     * nothing instead of failing.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{};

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
        return coinUnits;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }
}
