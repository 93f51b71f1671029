/*
 * Describes KGS cash: ten notes with ids 1 to 10 from 1 to 5000, four coins with ids 11 to 14, and
 * the kg_KG locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_KGS extends BaseCashResource {

	private final Locale locale = new Locale("kg", "KG");
	private final String curency = "KGS";

	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(1.0), 3),
			new CashUnit(2, new Sum(5.0), 3),
			new CashUnit(3, new Sum(10.0), 3),
			new CashUnit(4, new Sum(20.0), 3),
			new CashUnit(5, new Sum(50.0), 3),
			new CashUnit(6, new Sum(100.0), 3),
			new CashUnit(7, new Sum(200.0), 3),
			new CashUnit(8, new Sum(500.0), 3),
			new CashUnit(9, new Sum(1000.0), 3),
			new CashUnit(10, new Sum(5000.0), 3),
	};

	/**
	 * Nominal 1.0 appears both here (unit 11) and among the notes (unit 1). CashFactory searches
	 * the two arrays separately, so getCoinUnitByNominal returns unit 11 and getCashUnitByNominal
	 * returns unit 1.
	 */
	private final CashUnit[] coinUnits = {
			new CashUnit(11, new Sum(1.0), 4),
			new CashUnit(12, new Sum(3.0), 4),
			new CashUnit(13, new Sum(5.0), 4),
			new CashUnit(14, new Sum(10.0), 4),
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
		return curency;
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
