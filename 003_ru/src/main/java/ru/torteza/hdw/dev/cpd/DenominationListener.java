package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;

/**
 * Интерфейс для работы с событиями, поставляемыми драйвером во время приема банкнот.
 * 
 *
 */
public interface DenominationListener {

	/**
	 * 
	 * @param denomination принятый номинал
	 */
	public void onDenomination(Denomination denomination);

}
