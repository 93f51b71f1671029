/*
 * Lets an acceptor device ask whether a unit or sum may be taken, read the current, maximum and
 * remaining sums, and report accepted money.
 */
package ru.torteza.cash.control;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Прокси от устройства приема к менеджеру наличности
 * 
 * 
 */
public interface CashPermitter {
	boolean sumPermit(Sum sum);
	boolean cashPermit(CashUnit cashUnit);
	
	Sum getCurrentSum();
	Sum getMaximumSum();
	Sum getAllowedSum();
	
	void addCash(CashUnit moneyUnit);
	void addCbc(CashBackCard cbc);
}
