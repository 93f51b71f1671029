/*
 * Describes COP cash: six note units with ids 1 to 6 and nominals 1000 to 50000, and the es_CO
 * locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_COP extends BaseCashResource {

	private final Locale locale = new Locale("es", "CO");
	private final String currency = "COP";
	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(1000.0), 3),
			new CashUnit(2, new Sum(2000.0), 3),
			new CashUnit(3, new Sum(5000.0), 3),
			new CashUnit(4, new Sum(10000.0), 3),
			new CashUnit(5, new Sum(20000.0), 3),
			new CashUnit(6, new Sum(50000.0), 3),
	};

    /**
     * Because the array is empty rather than null, coin searches in CashFactory run no iterations
     * and return null.
     */
    private final CashUnit[] coinUnits = { }; //пустой массив

	@Override
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	/**
	 * Each call builds a new card with 1000 and an empty Sum.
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
