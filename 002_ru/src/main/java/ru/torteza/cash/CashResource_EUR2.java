/*
 * Describes EUR cash with the same unit tables and ids as CashResource_EUR, but with the ro_RO
 * locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_EUR2 extends BaseCashResource {

	private final Locale locale = new Locale("ro", "RO");
	/**
	 * Reports EUR, so a factory built from the EUR2 code answers getCurrency with EUR. It is still
	 * cached under the key EUR2, separately from the factory for EUR.
	 */
	private final String currency = "EUR";

	private final CashUnit[] cashUnits = {
			new CashUnit(101,new Sum(5.0),3),
			new CashUnit(102, new Sum(10.0), 3),
			new CashUnit(103, new Sum(20.0), 3),
			new CashUnit(104, new Sum(50.0), 3),
			new CashUnit(105, new Sum(100.0), 3),
			new CashUnit(106, new Sum(200.0), 3),
			new CashUnit(107, new Sum(500.0), 3)
	};

	private final CashUnit[] coinUnits = {
			new CashUnit(108, new Sum(0.1),4),
			new CashUnit(109, new Sum(0.2),4),
			new CashUnit(110, new Sum(0.5),4),
			new CashUnit(111, new Sum(1.0),4),
			new CashUnit(112, new Sum(2.0),4),
			new CashUnit(113, new Sum(0.02),4),
			new CashUnit(114, new Sum(0.05),4)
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
