package ru.torteza.hdw.dev.cpd;

import java.util.Set;
import java.util.SortedSet;

import ru.torteza.hardware.currency.Denomination;

/**
 * the info about the cash
 */
public interface CashInfo
{
    /**
     * return the main currency
     * @return main currency
     */
    public String getMainCurrency();

    /**
     * return the supported currencies
     * @return sets of supported currencies
     */
    public Set<String> getCurrencies();

    /**
     * return when the currency is supported
     * @param currency the current
     * @return true when the currency is supported
     */
    public boolean isSupportCurrency(String currency);

    /**
     * return all denomination for all currency
     * @return the set of the supported Denomination
     */
    public SortedSet<Denomination> getDenominations();

    /**
     * return all denominations of a given currency
     * @param currency the currency
     * @return the set of the supported Denomination for the currency
     */
    public SortedSet<Denomination> getDenominations(String currency);
}
