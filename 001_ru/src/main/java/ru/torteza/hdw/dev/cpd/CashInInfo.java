package ru.torteza.hdw.dev.cpd;

import java.util.Set;
import java.util.SortedSet;

import ru.ralriro.currency.Denomination;

/**
 * Информация о возможностях приема денег для модуля
 * (a CashInfo2 too, so that CashInModule.getCashInfo serves the kiosk's acceptor drivers as well)
 *
 */
public interface CashInInfo extends CashInfo2
{
    /**
     * Какие валюты поддерживаются
     *
     * @return Множество валют
     */
    Set<String> getCurrencies();

    /**
     * Поддерживает ли устройство валюту
     *
     * @param currency требуемая валюта
     * @return {@code true} Если поддерживает указанную валюту, все остальные
     * случаи {@code false}
     */
    boolean supportsCurrency(String currency);

    /**
     * Какие номиналы банкнот поддерживаются модулем.
     *
     * @return Множество номиналов
     */
    SortedSet<Denomination> getDenominations();
}
