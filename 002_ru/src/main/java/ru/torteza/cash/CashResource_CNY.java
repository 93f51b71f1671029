/*
 * Describes CNY cash: seven note units with ids 3001 to 3007 and nominals 1 to 100, the zh_CN
 * locale, and no coin units.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_CNY extends BaseCashResource {

	private final Locale locale = new Locale("zh", "CN");
	private final String currency = "CNY";
	private final CashUnit[] units = {
		new CashUnit(3001, new Sum(1.0), 3),
		new CashUnit(3002, new Sum(2.0), 3),
		new CashUnit(3003, new Sum(5.0), 3),
		new CashUnit(3004, new Sum(10.0), 3),
		new CashUnit(3005, new Sum(20.0), 3),
		new CashUnit(3006, new Sum(50.0), 3),
		new CashUnit(3007, new Sum(100.0), 3),
	};
	
	@Override
	public CashUnit[] getCashUnits() {
		return units;
	}

	@Override
	public CashBackCard getCashBackCard() {
		// Builds a new card with 3000 and an empty Sum on every call.
		return new CashBackCard(3000, new Sum());
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	/**
	 * Returns null, so coin lookups through CashFactory return null before any scan.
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
