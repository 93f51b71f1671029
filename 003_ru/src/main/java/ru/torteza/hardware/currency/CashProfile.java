/*
 * Holds one currency's bill and coin denominations together with the data used to format its
 * amounts: locale, optional message template and decimal scale. The constructor derives the scale
 * and the largest bill and coin once, so the object does not change after it is built. Lookups go
 * through findDenomination, which dispatches by type to findBill or findCoin. Those scan their
 * array in order and return the first denomination with a matching nominal, or throw
 * WrongNominalException. findCoin first multiplies the requested nominal by the coin scale.
 */
package ru.torteza.hardware.currency;

import java.util.Locale;

/**
 * Represents a collection of {@link Denomination}s of the currency. 
 *
 */
public final class CashProfile {
    private final String currencyCode;
    private final Denomination[] bills;
    private final Denomination[] coins;
    private final Denomination minCoin;
    private final Denomination minBill;
    private final int decimals;
    private final int scale;
    private final int coinScale;
    private final Locale locale;
    private final Denomination maxCoin;
    private final Denomination maxBill;
    private final String template;
    
    /**
     * Same as the public constructor but with a null template.
     */
    private CashProfile(String code, Denomination[] bills, Denomination minBill, Denomination[] coins, Denomination minCoin, int decimals, int coinScale, Locale locale) {
        this(code, bills, minBill, coins, minCoin, decimals, coinScale, locale, null);
    }
    
    public CashProfile(String code, Denomination[] bills, Denomination minBill, Denomination[] coins, Denomination minCoin, int decimals, int coinScale, Locale locale, String template) {
        this.currencyCode = code;
        this.bills = bills;
        this.coins = coins;
        this.minBill = minBill;
        this.minCoin = minCoin;
        this.decimals = decimals;
        // Worked example: decimals 2 gives 100 and decimals 0 gives 1, so the scale divides minor
        // units into whole units.
        this.scale = (int)Math.pow(10.0 , decimals);
        this.coinScale = coinScale;
        this.locale = locale;
        this.template = template;
        // Either maximum is null when its array is null or empty.
        this.maxBill = maxByNominal(bills);
        this.maxCoin = maxByNominal(coins);
    }
    
    public Denomination[] getBills() {
        return bills;
    }

    private Denomination getMinBill() {
        return minBill;
    }

    private Denomination getMinCoin() {
        return minCoin;
    }

    /**
     * Any type other than the two Denomination constants throws IllegalArgumentException rather
     * than WrongNominalException.
     */
    public final Denomination findDenomination(int nominal, int type) throws WrongNominalException {
        if(type == Denomination.TYPE_NOTE)
            return findBill(nominal);
        else if(type == Denomination.TYPE_COIN)
            return findCoin(nominal);
        else
            throw new IllegalArgumentException("Unknown denomination type: " + type);
    }

    /**
     * Compares nominals exactly, in minor units; a null or empty bills array always ends in the
     * exception.
     */
    public final Denomination findBill(int nominal) throws WrongNominalException {
        if(bills != null)
            for (Denomination d : bills)
                if (d.getNominal() == nominal)
                    return d;
        throw new WrongNominalException("Wrong bill nominal " + nominal + " for currency " + currencyCode);
    }

    private Denomination[] getCoins() {
        return coins;
    }

    private Denomination getMaxCoin() {
        return maxCoin;
    }

    private Denomination getMaxBill() {
        return maxBill;
    }

    public final Denomination findCoin(int nominal) throws WrongNominalException {
        // Example: with coinScale 10, a requested nominal 5 is matched against stored nominal 50;
        // with the default scale 1 it is unchanged.
        int scaledNominal = nominal * coinScale;
        if(coins != null)
            for (Denomination d : coins)
                if (d.getNominal() == scaledNominal)
                    return d;
        throw new WrongNominalException("Wrong bill nominal " + nominal + " for currency " + currencyCode);
    }
    
    private int getDecimals() {
        return decimals;
    }
    
    public final int getScale() {
        return scale;
    }

    private int getCoinScale() {
        return coinScale;
    }

    private String getCurrencyCode() {
        return currencyCode;
    }
    
    public final Locale getLocale() {
        return locale;
    }

    public final String getTemplate() {
        return template;
    }
    
    /**
     * Returns the denomination with the largest nominal; among equal nominals the earliest one
     * wins because the comparison is strict.
     */
    private static Denomination maxByNominal(Denomination[] denominations) {
        Denomination res = null;
        if(denominations != null)
            for(Denomination d: denominations) {
                if(res == null || res.getNominal() < d.getNominal())
                    res = d;
            }
        return res;
    }

    @Override
    public final String toString() {
        return "CashProfile{" + "code='" + currencyCode + '\'' + ", scale=" + scale + '}';
    }
}
