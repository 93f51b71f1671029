package ru.torteza.hdw.dev.cpd;

import java.util.Set;
import java.util.SortedSet;

import ru.torteza.hardware.currency.Denomination;

/**
 * Описание всех типов купюр, возможных для приема данным устройством.
 * 
 *
 */
public interface CashInfo2
{

    /**
     * Код валюты по умолчанию
     */
    public String getDefaultCurrency();

    /**
     * Все валюты, поддерживаемые данным устройством
     */
    public Set<String> getCurrencies();

    /**
     * Tells whether the given code is among the currencies this device handles. Implementations
     * decide how a null code is treated.
     */
    public boolean supportsCurrency(String currency);

    /**
     * Полный список принимаемых купюр как первоначальных так и вновь добавленных.
     */
    public SortedSet<Denomination> getAllDenominations();

    /**
     * Список принимаемых купюр удовлетворяющих указанной валюте.
     */
    public SortedSet<Denomination> getDenominations(String currency);

}
