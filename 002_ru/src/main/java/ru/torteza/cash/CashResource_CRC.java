/*
 * Describes CRC cash: six notes from 1000 to 50000 and six coins from 5 to 500, with ids 1 to 12
 * numbered across both arrays.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_CRC extends BaseCashResource {
    /**
     * Uses the es_CO locale, the same one CashResource_COP returns.
     */
    private final Locale locale = new Locale("es", "CO");
    private final String currency = "CRC";
    private final CashUnit[] cashUnits = {
            new CashUnit(1, new Sum(1000.0), 3),
            new CashUnit(2, new Sum(2000.0), 3),
            new CashUnit(3, new Sum(5000.0), 3),
            new CashUnit(4, new Sum(10000.0), 3),
            new CashUnit(5, new Sum(20000.0), 3),
            new CashUnit(6, new Sum(50000.0), 3),
    };

    /**
     * Coin nominals are whole numbers and the inherited factor is 1, so Sum(25.0) passed to
     * CashFactory.getCoinUnitByNominal matches unit 9 directly.
     */
    private final CashUnit[] coinUnits = {
            new CashUnit(7, new Sum(5.0), 4),
            new CashUnit(8, new Sum(10.0), 4),
            new CashUnit(9, new Sum(25.0), 4),
            new CashUnit(10, new Sum(50.0), 4),
            new CashUnit(11, new Sum(100.0), 4),
            new CashUnit(12, new Sum(500.0), 4),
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
