/*
 * Describes BGN cash: six note units with ids 1 to 6 and nominals 1 to 50, and the bg_BG locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_BGN extends BaseCashResource {

	private final Locale locale = new Locale("bg", "BG");
	private final String currency = "BGN";

	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(1.0), 3),
			new CashUnit(2, new Sum(2.0), 3),
			new CashUnit(3, new Sum(5.0), 3),
			new CashUnit(4, new Sum(10.0), 3),
			new CashUnit(5, new Sum(20.0), 3),
			new CashUnit(6, new Sum(50.0), 3),
	};

    private final CashUnit[] coinUnits = {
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

    /**
     * Returns null rather than an array, so callers must check for null;
     * CashFactory.getCoinUnitByNominal does so and then returns null.
     */
    @Override
    public CashUnit[] getCoinUnits() {
        return null;
    }

	@Override
	public final Locale getLocale() {
		return locale;
	}
}
