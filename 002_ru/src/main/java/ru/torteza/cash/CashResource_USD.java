/*
 * Sets up the dollar: locale en_US, code "USD", seven note units, six coin units and a cash back
 * card. The getters return fixed fields, and getCashBackCard builds a new card on each call.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_USD extends BaseCashResource {


    private final Locale locale = new Locale("en", "US");

    private final String currency = "USD";


    /**
     * The nominals here are int literals, from 100 to 10000 for notes and from 1 to 100 for coins,
     * where the other resources use double literals.
     */
    private final CashUnit[] cashUnits = new CashUnit[]{
            new CashUnit(0x1, new Sum(100), 3),
            new CashUnit(0x2, new Sum(200), 3),
            new CashUnit(0x3, new Sum(500), 3),
            new CashUnit(0x4, new Sum(1000), 3),
            new CashUnit(0x5, new Sum(2000), 3),
            new CashUnit(0x6, new Sum(5000), 3),
            new CashUnit(0x7, new Sum(10000), 3)
    };


    private final CashUnit[] coinUnits = new CashUnit[]{
            new CashUnit(0x8, new Sum(1), 4),
            new CashUnit(0x9, new Sum(5), 4),
            new CashUnit(0xa, new Sum(10), 4),
            new CashUnit(0xb, new Sum(25), 4),
            new CashUnit(0xc, new Sum(50), 4),
            new CashUnit(0xd, new Sum(100), 4),
    };

    public CashUnit[] getCashUnits() {
        return cashUnits;
    }

    public CashBackCard getCashBackCard() {
        return new CashBackCard(1000, new Sum());
    }

    public String getCurrency() {
        return currency;
    }

    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }

    public final Locale getLocale() {
        return locale;
    }


}
