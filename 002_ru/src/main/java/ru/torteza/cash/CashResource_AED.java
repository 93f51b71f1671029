/*
 * Describes AED cash: eight note units with ids 1 to 8 and nominals 5 to 1000, no coin units, and
 * the ae_AE locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_AED extends BaseCashResource {

	private final Locale locale = new Locale("ae", "AE");
	private final String currency = "AED";

	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(5.00), 3),
			new CashUnit(2, new Sum(10.00), 3),
			new CashUnit(3, new Sum(20.00), 3),
			new CashUnit(4, new Sum(50.00), 3),
			new CashUnit(5, new Sum(100.00), 3),
			new CashUnit(6, new Sum(200.00), 3),
			new CashUnit(7, new Sum(500.00), 3),
			new CashUnit(8, new Sum(1000.00), 3),
	};

    /**
     * Empty rather than null, so coin lookups through CashFactory run an empty loop and return
     * null.
     */
    private final CashUnit[] coinUnits = {
    };

	@Override
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	/**
	 * Builds a new CashBackCard with 1000 and an empty Sum on each call, so callers never share
	 * one instance.
	 */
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
