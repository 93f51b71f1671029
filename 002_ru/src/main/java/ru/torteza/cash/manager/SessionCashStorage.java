package ru.torteza.cash.manager;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Интерфейс используемый для взаимодействия коллекции принятых наличных ДС к текущей сессии с acceptor - ами
 */
public interface SessionCashStorage {

    /**
     * Permit checks are separate calls. The add methods return nothing and report no refusal.
     */
    boolean cashPermit(CashUnit cashUnit);
    void addCash(CashUnit cashUnit);
    boolean sumPermit(Sum sum);
    void addCbc(CashBackCard cbc);
    Sum getCurrentSum();
    Sum getMaximumSum();
    Sum getAllowedSum();
}
