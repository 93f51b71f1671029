package ru.torteza.hardware.currency;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static lookups backed by the properties files of this package. Profiles and country mappings are
 * cached after the first successful load.
 */
public class CurrencyLookup {

    private CurrencyLookup() {
    }
    
    /**
     * Определяет размеры банкноты по её идентификатору.
     * @param denomination banknote info
     * @return dimensions, or {@link Dimensions2#STANDARD} if none are configured
     * @throws IllegalArgumentException when denomination is null or coin
     */
    public synchronized static Dimensions2 findDimensions(Denomination denomination) {
        if(denomination == null || denomination.getType() == Denomination.TYPE_COIN)
            throw new IllegalArgumentException("Required note");
        if(DIMENSIONS_BY_ID == null) {
            DIMENSIONS_BY_ID = new HashMap<>();
            ResourceBundle db = ResourceBundle.getBundle(CurrencyLookup.class.getPackage().getName() + ".dimensions");
            for (String s : db.keySet()) {
                if(s.matches("\\d+")) {
                    String val = db.getString(s).trim();
                    if(val.matches("\\d{3}x\\d{2}")) {
                        String[] vals = val.split("x");
                        DIMENSIONS_BY_ID.put(Integer.parseInt(s), new Dimensions2(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), 120));
                    }
                }
            }
        }
        Dimensions2 d = DIMENSIONS_BY_ID.get(denomination.getId());
        if (d != null) {
            return d;
        } else {
            return Dimensions2.STANDARD;
        }
    }

    /** Find denomination of bill for provided currency */
    public static Denomination findDenomination(String currency, int nominal) throws CashProfileException, WrongNominalException {
        // The currency passes through resolveCurrencyCode first, so a two-letter country code or a
        // mapped alias is accepted too.
        CashProfile cp = loadProfile(resolveCurrencyCode(currency));
        return cp.findBill(nominal);
    }

    /**
     * <p>Parses short description of denomination e.g. 101 USD</p>
     * <p>Caution. This function works with bills only.</p>
     *
     * @param str example 1000 RUB
     * @return bill
     * @throws CashProfileException if there is problem from {@link CashProfile}
     * @throws WrongNominalException if format is incorrect or {@link CashProfile} corresponding currecy/nominal doesn't exists
     */
    private static Denomination parseNominal(String str) throws CashProfileException, WrongNominalException {
        // xxx or 0.xx followed by currency code, e.g. 100 RUB
        Pattern pattern = Pattern.compile("(\\d{1,9}|0\\.\\d{1,2})\\s*([A-Z]{3})");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find() && matcher.groupCount() == 2) {
            try {
                return findDenomination(matcher.group(2), (int) (Float.parseFloat(matcher.group(1)) * 100));
            } catch (NumberFormatException ex) {
                throw new WrongNominalException(ex);
            }
        } else {
            throw new WrongNominalException("Wrong format: " + str + ", example: 100 USD");
        }
    }

    /**
     * CashProfile.findCoin applies the profile's coin-scale to nominal before matching.
     */
    private static Denomination findCoin(String currency, int nominal) throws CashProfileException, WrongNominalException {
        CashProfile cp = loadProfile(resolveCurrencyCode(currency));
        return cp.findCoin(nominal);
    }

    /**
     * <p>Parses short description of denomination e.g. 101 USD</p>
     *
     * @param str string with denomination, example: 100 USD etc.
     * @param type denomination type, one of {@link Denomination} constants
     * @return coin or bill
     * @throws CashProfileException if there is problem from {@link CashProfile}
     * @throws WrongNominalException if format is incorrect or {@link CashProfile} corresponding currecy/nominal doesn't exists
     * @see #parseNominal(java.lang.String)
     */
    private static Denomination parseDenomination(String str, int type) throws CashProfileException, WrongNominalException {
        // xxx or 0.xx followed by currency code, e.g. 100 RUB
        Pattern pattern = Pattern.compile("(\\d{1,9}|0\\.\\d{1,2})\\s*([A-Z]{3})");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find() && matcher.groupCount() == 2) {
            try {
                return findDenominationOfType(matcher.group(2), (int) (Float.parseFloat(matcher.group(1)) * 100), type);
            } catch (NumberFormatException ex) {
                throw new WrongNominalException(ex);
            }
        } else {
            throw new WrongNominalException("Wrong format: " + str + ", example: 100 USD");
        }
    }

    public static Denomination findDenominationOfType(String currency, int nominal, int type) throws CashProfileException, WrongNominalException {
        CashProfile cp = loadProfile(resolveCurrencyCode(currency));
        switch (type) {
            case Denomination.TYPE_COIN:
                return cp.findCoin(nominal);
            case Denomination.TYPE_NOTE:
                return cp.findBill(nominal);
            default:
                throw new IllegalArgumentException("Unknown denomination type: " + type);
        }
    }

    /**
     * Tries firstType, then the other type. A WrongNominalException from the second try propagates
     * to the caller.
     */
    public static Denomination findDenominationWithFallback(String currency, int nominal, int firstType) throws CashProfileException, WrongNominalException {
        int secondType;
        switch (firstType) {
            case Denomination.TYPE_NOTE: secondType = Denomination.TYPE_COIN; break;
            case Denomination.TYPE_COIN: secondType = Denomination.TYPE_NOTE; break;
            default:
                throw new IllegalArgumentException("Unknown denomination type: " + firstType);
        }

        CashProfile cp = loadProfile(resolveCurrencyCode(currency));
        try {
            return cp.findDenomination(nominal, firstType);
        }catch (WrongNominalException ex) {
            return cp.findDenomination(nominal, secondType);
        }
    }

    /**
     * Performs a conversion <i>id</i> to valid format of currency code.
     * The <i>id</i> is mapped through the resource bundle, reduced to a country code
     * and passed to {@link #countryToCurrency(String)}.
     *
     * @param id currency or country code
     * @return currency code
     * @throws CashProfileException if the country code is unknown
     * @throws IllegalArgumentException If an <i>id</i> doesn't consist of 2 or 3 capital letters
     * @throws NullPointerException If an <i>id</i> is null
     */
    public static String resolveCurrencyCode(String id) throws CashProfileException {
        if(id == null)
            throw new NullPointerException("Currency code is null");
        String currencyCode = id.trim();
        if(currencyCode.matches("[A-Z]{2,3}")) {
            String mapKey = "map." + currencyCode;
            if(RESOURCE_BUNDLE.containsKey(mapKey))
                currencyCode = RESOURCE_BUNDLE.getString(mapKey);
            if(currencyCode.length() == 3)
                currencyCode = currencyCode.substring(0, 2);
            return countryToCurrency(currencyCode);
        } else
            throw new IllegalArgumentException("Wrong code: "+ currencyCode + ". Currency code must contain 2 or 3 letter, ");
    }


    /**
     * @param country code of the profile
     * @return locale of country
     * @throws CashProfileException if profile is not found
     * @throws NullPointerException if argument is null
     */
    public static Locale localeOf(String country) throws CashProfileException {
        // loadProfile accepts only three-character codes, so a two-letter country code here ends
        // in CashProfileException.
        return loadProfile(country).getLocale();
    }

    /**
     * Loads the cash profile of the currency from <tt>curr_[code].properties</tt> and caches it in {@link #PROFILE_CACHE}.
     *
     * @param code currency code
     * @throws NullPointerException is code is null
     * @throws CashProfileException If a profile for the currency not found or isn't valid
     * @return cash profile of the currency
     */
    public static synchronized CashProfile loadProfile(String code) throws CashProfileException {
        if(code == null)
            throw new NullPointerException("Code is null");
        if(code.length() != 3)
            throw new CashProfileException("Wrong currency code: " + code);

        // format templates overridden by the sumformat system property
        if(FORMAT_OVERRIDES == null) {
            FORMAT_OVERRIDES = loadFormatOverrides();
        }

        CashProfile cp = PROFILE_CACHE.get(code);
        if(cp == null && !PROFILE_CACHE.containsKey(code)) {
            Properties prop = new Properties();
            InputStream is = CurrencyLookup.class.getResourceAsStream("curr_" + code + ".properties");
            if(is != null) {
                try{
                    prop.load(is);
                    // Both lists are read from "nominal:id" entries. A missing key yields an empty
                    // array.
                    Denomination[] b1 = parseDenominations(prop, code, "bill", Denomination.TYPE_NOTE);
                    Denomination[] c1 = parseDenominations(prop, code, "coin", Denomination.TYPE_COIN);
                    String dec = prop.getProperty("decimals", "2");
                    if(!dec.matches("\\d"))
                        throw new CashProfileException("Param 'dec' is wrong");
                    String coinScale = prop.getProperty("coin-scale", "1");
                    if(!coinScale.matches("\\d+"))
                        throw new CashProfileException("Param 'coin-scale' is wrong");
                    String locale = prop.getProperty("locale");
                    if(locale == null || !locale.matches("[a-z]{2}_[A-Z]{2}"))
                        throw new CashProfileException("Param 'locale' is wrong");
                    // bill.min and coin.min are single-digit indexes into the parsed arrays, in
                    // file order, defaulting to 0.
                    String minBill = prop.getProperty("bill.min", "0");
                    if(!minBill.matches("\\d"))
                        throw new CashProfileException("Param 'bill.min' is wrong");
                    String minCoin = prop.getProperty("coin.min", "0");
                    if(!minCoin.matches("\\d"))
                        throw new CashProfileException("Param 'coin.min' is wrong");
                    String template = null;
                    // A sumformat override takes priority over the file's own format entry.
                    if(FORMAT_OVERRIDES.containsKey(code)) {
                        template = FORMAT_OVERRIDES.get(code);
                    } else {
                        template = prop.getProperty("format");
                    }

                    // Example: bill=50:1,100:2 with bill.min=1 makes the 100 denomination the
                    // minimum. Locale "ru_RU" is split into language ru and country RU.
                    cp = new CashProfile(code, b1, b1[Integer.parseInt(minBill)],
                                             c1, c1.length > 0 ? c1[Integer.parseInt(minCoin)] : null,
                                             Integer.parseInt(dec), Integer.parseInt(coinScale), new Locale(locale.substring(0, 2), locale.substring(3, 5)),
                                             template);
                    PROFILE_CACHE.put(code, cp);
                }catch(IOException ex) {
                    throw new CashProfileException("Currency " + code + " is not supported", ex);
                }finally {
                    // Errors while closing are ignored, so they cannot hide the result or the
                    // original exception.
                    try{ is.close(); }catch(IOException ex) { }
                }
             } else {
                // Nothing (null) was found in cache and properties
                throw new CashProfileException("Currency " + code + " is not supported");
            }
        }
        if(cp == null)
            throw new CashProfileException("Currency " + code + " is not supported");
        return cp;
    }



    /**
     * The property holds ";"-separated CODE:template entries, e.g. "USD:{0} USD" maps USD to "{0}
     * USD". Entries that do not match are skipped. Two-letter keys are stored, but loadProfile
     * looks up only three-character codes.
     */
    private static Map<String, String> loadFormatOverrides() {
        Map<String, String> map = new HashMap<>();
        Pattern ptrn = Pattern.compile("([A-Z]{2,3}):(.*)");

        String format = System.getProperty(SUM_FORMAT_PROPERTY);
        if(format == null)
            return map;
        for (String tmpl : format.split(LIST_SEPARATOR)) {
            Matcher m = ptrn.matcher(tmpl);
            if(m.matches() && m.group(1) != null && m.group(2) != null) {
                map.put(m.group(1), m.group(2));
            }
        }
        return map;
    }

    /**
     * Each comma-separated entry is "nominal:id", e.g. "100:3" gives nominal 100 and id 3.
     * Malformed entries are dropped, but "0:5" reaches the Denomination constructor and throws.
     */
    private static Denomination[] parseDenominations(Properties prop, String code, String prefix, int type) {
        String val;
        if((val = prop.getProperty(prefix)) != null) {
            List<Denomination> res = new LinkedList<>();
            for(String nom: val.split(",")) {
                String[] paths = nom.split(":");
                if(paths.length == 2 && paths[0].matches("\\d+") && paths[1].matches("\\d+")) {
                    Denomination den = new Denomination(Integer.parseInt(paths[1]), type, Integer.parseInt(paths[0]), code);
                    res.add(den);
                }
            }
            return res.toArray(new Denomination[res.size()]);
        }else {
            return new Denomination[0];
        }
    }

    private static String defaultCurrency() {
        return System.getProperty("currency", "RUB");
    }

    /**
     * COUNTRY_LOCK makes the cache check and put one step. resources.properties is read again on
     * every miss, and only found mappings are cached.
     */
    private static String countryToCurrency(String id) throws CashProfileException {
        String code = id.toUpperCase();
        String cur;
        synchronized(COUNTRY_LOCK) {
            cur = COUNTRY_CURRENCY_CACHE.get(code);
            if(cur == null) {
                if(COUNTRY_CURRENCY_CACHE.containsKey(code))
                    throw new CashProfileException("Country code " + code + " is unknown");
                InputStream is = CurrencyLookup.class.getResourceAsStream("resources.properties");
                if(is != null) {
                    try{
                        Properties prop = new Properties();
                        prop.load(is);
                        String currency = prop.getProperty("curr." + code);
                        if(currency != null) {
                            if(currency.length() != 3)
                               throw new CashProfileException("Wrong data in profile. Curr: " + currency);
                            cur = currency;
                            COUNTRY_CURRENCY_CACHE.put(code, cur);
                        } else {
                            throw new CashProfileException("Mapping country->currency is not found for " + code);
                        }
                    }catch(IOException ex) {
                        throw new CashProfileException("Country code " + code + " is unknown", ex);
                    }finally {
                        try{ is.close(); }catch(IOException ex) { }
                    }
                } else {
                    throw new CashProfileException("Country code " + code + " is unknown");
                }
            }
        }
        return cur;
    }

    private static String RUB_CODE = "RUB";
    
    private static String UAH_CODE = "UAH";

    private static String EUR_CODE = "EUR";

    private static String USD_CODE = "USD";

    private static String BGN_CODE = "BGN";

    private static final String SUM_FORMAT_PROPERTY = "sumformat";

    private static final String LIST_SEPARATOR = ";";

    /**
     * Loaded during class initialisation, so a missing bundle makes the whole class unusable.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(CurrencyLookup.class.getPackage().getName() + ".resources");

    /**
     * The synchronized wrapper covers only single calls. Check-then-put sequences rely on the
     * class lock in loadProfile.
     */
    private static final Map<String, CashProfile> PROFILE_CACHE = Collections.synchronizedMap(new HashMap<String, CashProfile>());

    private static final Map<String, String> COUNTRY_CURRENCY_CACHE = Collections.synchronizedMap(new HashMap<String, String>());

    private final static Object COUNTRY_LOCK = new Object();

    /**
     * Set once under the class lock in loadProfile; null until the first profile load.
     */
    private static Map<String, String> FORMAT_OVERRIDES;

    /**
     * Set once under the class lock in findDimensions; null until the first call.
     */
    private static Map<Integer, Dimensions2> DIMENSIONS_BY_ID;
    
}
