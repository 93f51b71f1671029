/*
 * Describes BYN cash with the ru_BY locale: seven notes with ids 1 to 7 from 5 to 500, and eight
 * coins with ids 8 to 15 from 0.01 to 2.
 */
package ru.torteza.cash;

import java.util.Locale;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class CashResource_BYN extends BaseCashResource {

	private final Locale locale = new Locale("ru", "BY");
	private final String currency = "BYN";

	private final CashUnit[] cashUnits = {
			new CashUnit(1, new Sum(5.0), 3),
			new CashUnit(2, new Sum(10.0), 3),
			new CashUnit(3, new Sum(20.0), 3),
			new CashUnit(4, new Sum(50.0), 3),
			new CashUnit(5, new Sum(100.0), 3),
			new CashUnit(6, new Sum(200.0), 3),
			new CashUnit(7, new Sum(500.0), 3),
	};

    /**
     * Coin nominals are fractional and the inherited scale factor is 1, so CashFactory matches
     * them as given: Sum(0.05) finds unit 10. Coin ids continue from where the note ids stop.
     */
    private final CashUnit[] coinUnits = {
            new CashUnit(8, new Sum(.01), 4),
            new CashUnit(9, new Sum(.02), 4),
            new CashUnit(10, new Sum(.05), 4),
            new CashUnit(11, new Sum(.1), 4),
            new CashUnit(12, new Sum(.2), 4),
            new CashUnit(13, new Sum(.5), 4),
            new CashUnit(14, new Sum(1.0), 4),
            new CashUnit(15, new Sum(2.0), 4)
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
