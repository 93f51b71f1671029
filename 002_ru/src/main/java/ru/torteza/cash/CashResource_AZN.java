/*
 * Describes AZN cash: six note units with ids 1 to 6 and nominals 1 to 100, no coins, and the
 * az_AZ locale.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_AZN extends BaseCashResource {

	private final Locale locale = new Locale("az", "AZ");
	private final String currency = "AZN";

	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(1.00), 3),
			new CashUnit(2, new Sum(5.00), 3),
			new CashUnit(3, new Sum(10.00), 3),
			new CashUnit(4, new Sum(20.00), 3),
			new CashUnit(5, new Sum(50.00), 3),
			new CashUnit(6, new Sum(100.00), 3),
	};

    /**
     * Empty, not null, so CashFactory coin searches return null after an empty loop.
     */
    private final CashUnit[] coinUnits = {
    };

	@Override
	public CashUnit[] getCashUnits() {
		return cashUnits;
	}

	/**
	 * Unlike most resources here, this one passes 100 to the CashBackCard, which is built fresh on
	 * each call.
	 */
	@Override
	public CashBackCard getCashBackCard() {
		return new CashBackCard(100, new Sum());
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
