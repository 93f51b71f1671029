/*
 * Describes the denar for the cash module: the locale, the code "MKD", six note units, five coin
 * units and a cash back card. The getters hand back fields set at construction, and only
 * getCashBackCard allocates.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_MKD extends BaseCashResource {


    private final Locale locale = new Locale("mk", "MK");

    private final String currency = "MKD";

    /**
     * Note ids start at 0x172 and coin ids at 0x181, so 0x178 to 0x180 are unused. Each note takes
     * 3 as its third argument and each coin takes 4.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x172, new Sum(10.00), 3),
            new CashUnit(0x173, new Sum(50.00), 3),
            new CashUnit(0x174, new Sum(100.00), 3),
            new CashUnit(0x175, new Sum(500.00), 3),
            new CashUnit(0x176, new Sum(1000.00), 3),
            new CashUnit(0x177, new Sum(5000.00), 3)
    };
    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x181, new Sum(1.00), 4),
            new CashUnit(0x182, new Sum(2.00), 4),
            new CashUnit(0x183, new Sum(5.00), 4),
            new CashUnit(0x184, new Sum(10.00), 4),
            new CashUnit(0x185, new Sum(50.00), 4)
    };

    @Override
    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    @Override
    public CashBackCard getCashBackCard() {
        // A new card is built on every call, so no two callers share one instance.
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
