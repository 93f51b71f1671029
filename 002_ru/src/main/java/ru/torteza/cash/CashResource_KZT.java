/*
 * Describes KZT cash: six notes from 200 to 10000, seven coins, the kz_KZ locale, and a coin scale
 * factor of 100.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_KZT extends BaseCashResource {

	private final Locale locale = new Locale("kz", "KZ");
	private final String currency = "KZT";
	
	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(200.0), 3),
			new CashUnit(2, new Sum(500.0), 3),
			new CashUnit(3, new Sum(1000.0), 3),
			new CashUnit(4, new Sum(2000.0), 3),
			new CashUnit(5, new Sum(5000.0), 3),
			new CashUnit(6, new Sum(10000.0), 3),			
	};

    /**
     * These nominals are stored multiplied by the factor from getCoinScaleFactor. CashFactory
     * scales the requested coin nominal before comparing, so a request for 0.05 is compared as 5
     * and can match unit 9.
     */
    private final CashUnit[] coinUnits = {
            new CashUnit(7, new Sum(1.00), 4),
            new CashUnit(8, new Sum(2.00), 4),
            new CashUnit(9, new Sum(5.00), 4),
            new CashUnit(10, new Sum(10.00), 4),
            new CashUnit(11, new Sum(20.00), 4),
            new CashUnit(12, new Sum(50.00), 4),
            new CashUnit(13, new Sum(100.00), 4),
    };

    @Override
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	@Override
	public CashBackCard getCashBackCard() {
		return new CashBackCard(2000, new Sum());
	}

	@Override
	public String getCurrency() {
		return currency;
	}

    @Override
    public CashUnit[] getCoinUnits() {
        return coinUnits;
    }

    /**
     * Overrides the base factor of 1. Changing this value means rescaling every coin nominal
     * listed above.
     */
    @Override
    public int getCoinScaleFactor() {
        return 100;
    }

	@Override
	public final Locale getLocale() {
		return locale;
	}
}
