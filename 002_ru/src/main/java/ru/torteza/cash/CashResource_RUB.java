/*
 * Sets up the ruble: locale ru_RU, code "RUB", eight note units, five coin units, and a cash back
 * card made fresh on each call. The other getters return their fields unchanged.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_RUB extends BaseCashResource {

    private final Locale locale = new Locale("ru", "RU");

    private final String currency = "RUB";
    /**
     * This list is not sorted by nominal: 200 (0x0f) and 2000 (0x10) come after 5000, so any code
     * that needs ascending order has to sort it. Ids 0x0C to 0x0E are used by neither table.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x01, new Sum(10.00), 3),
            new CashUnit(0x02, new Sum(50.00), 3),
            new CashUnit(0x03, new Sum(100.00), 3),
            new CashUnit(0x04, new Sum(500.00), 3),
            new CashUnit(0x05, new Sum(1000.00), 3),
            new CashUnit(0x06, new Sum(5000.00), 3),

            new CashUnit(0x0f, new Sum(200.00), 3),
            new CashUnit(0x10, new Sum(2000.00), 3)
    };

    /**
     * This list is also unsorted: 0.50 (0x0B) comes last, after 10.00.
     */
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x07, new Sum(1.00), 4),
            new CashUnit(0x08, new Sum(2.00), 4),
            new CashUnit(0x09, new Sum(5.00), 4),
            new CashUnit(0x0A, new Sum(10.00), 4),
            new CashUnit(0x0B, new Sum(0.50), 4)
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
        return coinUnits;
    }

    @Override
    public final Locale getLocale() {
        return locale;
    }

}
