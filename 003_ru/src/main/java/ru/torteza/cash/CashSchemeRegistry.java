/*
 * Maps a currency string to one cached CashSchemeRegistry, which wraps a concrete CashScheme and
 * forwards the CashScheme calls to it. forCurrency looks the string up in a static map, builds a
 * registry on a miss and stores it. forConfiguredCurrency does the same with the code from
 * SystemProperties. findBanknote and findCoin search the wrapped scheme's arrays with Sum.equals.
 * The cache is keyed by the exact string, so aliases such as "RUB" and "RU" each get their own
 * registry and their own scheme object.
 */
package ru.torteza.cash;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Выбирает схему наличных средств по коду валюты и кэширует ее.
 * Для null используется рублевая схема.
 */
public final class CashSchemeRegistry implements CashScheme {

    /**
     * Read and written only inside the synchronized forCurrency. HashMap accepts a null key, so
     * the ruble registry built for null is cached under null.
     */
    private static final Map<String, CashSchemeRegistry> currencyCache = new HashMap<String, CashSchemeRegistry>();
    private CashScheme scheme;

    private CashSchemeRegistry(String currency) {
        // Branches are tried in order, and matching is exact and case-sensitive, so "rub" falls
        // through to the exception. "EUR" and "EUR2" select different schemes.
        if (currency == null || currency.equals("RUB") || currency.equals("RU") || currency.equals("RUR")) {
            scheme = new RussianRubleCashSet();
        } else if (currency.equals("KZT") || currency.equals("KZ")) {
            scheme = new KazakhTengeCashSet();
        } else if (currency.equals("CNY")) {
            scheme = new CnyCashScheme();
        } else if (currency.equals("UAH")) {
            scheme = new UkrainianHryvniaCashSet();
        } else if (currency.equals("BGN")) {
            scheme = new BgnCashScheme();
        } else if (currency.equals("COP")) {
            scheme = new CopCashScheme();
        } else if (currency.equals("EUR") || currency.equals("EU")) {
            scheme = new EurCashScheme();
        } else if (currency.equals("EUR2")) {
            scheme = new EuroCashSet();
        } else if (currency.equals("MAD") || currency.equals("MA")) {
            scheme = new MoroccanDirhamCashSet();
        } else if (currency.equals("TJS")) {
            scheme = new TajikSomoniCashSet();
        } else if (currency.equals("MXP") || currency.equals("MX") || currency.equals("MXN")) {
            scheme = new  MexicanPesoCashSet();
        } else if (currency.equals("PHP") || currency.equals("PH")) {
            scheme = new  PhilippinePesoCashSet();
        } else if (currency.equals("KGS") || currency.equals("KG")) {
            scheme = new KyrgyzSomCashSet();
        } else if (currency.equals("TRY") || currency.equals("TR")) {
            scheme = new TurkishLiraCashSet();
        } else if (currency.equals("NPR") ||
                currency.equals("NP")) {
            scheme = new NepaleseRupeeCashSet();
        } else if (currency.equals("RON") || currency.equals("RO") ||currency.equals("ROM")) {
            scheme = new RomanianLeuCashSet();
        } else if (currency.equals("AED") || currency.equals("AE")) {
            scheme = new AedCashScheme();
        } else if (currency.equals("TMT")) {
            scheme = new TurkmenManatCashSet();
        } else if (currency.equals("NGN")) {
            scheme = new NigerianNairaCashSet();
        } else if (currency.equals("CRC") || currency.equals("CR")) {
            scheme = new CrcCashScheme();
        } else if (currency.equals("AZN") || currency.equals("AZ")) {
            scheme = new AznCashScheme();
        } else if (currency.equals("BYN") || currency.equals("BY")) {
            scheme = new BynCashScheme();
        } else {
            // forCurrency catches this, so an unsupported code gives its caller null, not an
            // exception.
            throw new IllegalArgumentException("Валюта " + currency + " не поддерживается");
        }

    }

    /**
     * When construction fails, nothing is stored, so every later call with the same unsupported
     * code tries again and again returns null.
     */
    public static synchronized CashSchemeRegistry forCurrency(String currency) {
        CashSchemeRegistry instance = currencyCache.get(currency);
        if (instance == null) {
            try {
                instance = new CashSchemeRegistry(currency);
                currencyCache.put(currency, instance);
            } catch (Exception e) {
                // неподдерживаемая валюта: возвращается null
            }
        }
        return instance;
    }

    /**
     * Returns null when the configured code matches none of the branches in the constructor.
     */
    public static CashSchemeRegistry forConfiguredCurrency(){
        return forCurrency(SystemProperties.getCurrency());
    }

    @Override
    public final CashUnit[] getBanknotes() {
        return scheme.getBanknotes();
    }

    /**
     * Returns the first banknote whose nominal equals the argument, or null. For example, new
     * Sum(50.0), which is 5000 minor units, matches a unit built with new Sum(50.0).
     */
    public final CashUnit findBanknote(Sum nominal) {
        for (CashUnit cu : getBanknotes()) {
            if (cu.getNominal().equals(nominal)) {
                return cu;
            }
        }
        return null;
    }

    /**
     * A null coin array, such as CnyCashScheme returns, gives null without looping. The scale
     * comes from the wrapped scheme, not from this class's getScale. With a scale of 2, a nominal
     * of 0.5 (50) would become 1.0 (100) through mul(int) before the comparison.
     */
    public final CashUnit findCoin(Sum nominal) {
        CashUnit[] coins = getCoins();
        if (coins != null) {
            int scale = scheme.getScale();
            if (scale != 1) {
                nominal = nominal.mul(scale);
            }
            for (CashUnit cu : coins) {
                if (cu.getNominal().equals(nominal)) {
                    return cu;
                }
            }
        }
        return null;
    }

    @Override
    public final CashBackCard getCashBackCard() {
        return scheme.getCashBackCard();
    }

    @Override
    public final CashUnit[] getCoins() {
        return scheme.getCoins();    }

    /**
     * Returns 1 whatever the wrapped scheme's scale is, which is why findCoin asks the scheme
     * directly.
     */
    @Override
    public final int getScale() {
        return 1;
    }

    @Override
    public final String getCurrencyCode() {
        return scheme.getCurrencyCode();
    }


}
