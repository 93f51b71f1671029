/*
 * Maps a currency code or alias to one fixed per-currency resource and passes note, coin,
 * cash-back card, currency-code and locale queries on to it. getInstance keeps one factory per
 * exact key string in a static map and builds it on first request. getDefaultInstance feeds
 * getInstance the system currency setting. Nominal lookups scan the resource's arrays in order,
 * and coin lookups first scale the requested nominal by the resource's coin scale factor. The
 * private helpers check a code against the allowed-currency setting and load a hardware cash
 * profile for listed codes.
 */
package ru.torteza.cash;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.currency.CurrencyUtil;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.CashProfile;

/**
 * Фабрика денежных ресурсов; хранит по одному экземпляру на каждую валюту.
 */
public class CashFactory implements CashResource {
	/**
	 * All threads reach this map only through getInstance, which is synchronized. Keys are the raw
	 * strings passed in, so aliases such as RU and RUB get separate cached factories.
	 */
	private static final Map<String, CashFactory>	resources = new HashMap<String, CashFactory>();
	/**
	 * Set once by the constructor to the resource chosen for the code; every delegating getter
	 * reads it.
	 */
	private CashResource							resource;
	
	/**
     * Конструктор класса. При отсутствии валюты используется RUB.
     * @param currency код валюты
     */
    public CashFactory(String currency) {
    	// Codes are compared case-sensitively with equals, so lower-case rub matches no branch and
    	// reaches the exception at the end.
    	if (currency == null || currency.equals("RUB") || currency.equals("RU") || currency.equals("RUR")) {
    		resource = new CashResource_RUB();
    	}
    	else if (currency.equals("KZT") || currency.equals("KZ")) {
    		resource = new CashResource_KZT();
    	}
    	else if (currency.equals("CNY")) {
    		resource = new CashResource_CNY();
    	}
    	else if (currency.equals("UAH") || currency.equals("UA")) {
    		resource = new CashResource_UAH();
    	}
    	else if (currency.equals("BGN")) {
    		resource = new CashResource_BGN();
    	}
    	else if (currency.equals("COP")) {
    		resource = new CashResource_COP();
    	}
    	else if (currency.equals("EUR") || currency.equals("EU")) {
    		resource = new CashResource_EUR();
    	}
    	else if (currency.equals("EUR2")) {
    		resource = new CashResource_EUR2();
    	}
    	else if (currency.equals("MAD") || currency.equals("MA")) {
    		resource = new CashResource_MAD();
    	}
    	else if (currency.equals("TJS")) {
    		resource = new CashResource_TJS();
    	}
        else if (currency.equals("MXP") || currency.equals("MX") || currency.equals("MXN")) {
            resource = new CashResource_MXP();
        }
        else if (currency.equals("PHP") || currency.equals("PH")) {
            resource = new CashResource_PHP();
        }
        else if (currency.equals("KGS") || currency.equals("KG")) {
            resource = new CashResource_KGS();
        }
        else if (currency.equals("TRY") || currency.equals("TR")){
	        resource = new CashResource_TRY();
        }
        else if (currency.equals("NPR") || currency.equals("NP")) {
            resource = new CashResource_NPR();
        }
        else if (currency.equals("RON") || currency.equals("RO") || currency.equals("ROM")) {
            resource = new CashResource_RON();
        }
        else if (currency.equals("AED") || currency.equals("AE")){
            resource = new CashResource_AED();
        }
        else if (currency.equals("TMT")){
            resource = new CashResource_TMT();
        }
        else if (currency.equals("NGN")){
            resource = new CashResource_NGN();
        }
        else if (currency.equals("CRC") || currency.equals("CR")){
            resource = new CashResource_CRC();
        }
        else if (currency.equals("AZN") || currency.equals("AZ")){
            resource = new CashResource_AZN();
        }
        else if (currency.equals("BYN") || currency.equals("BY")){
            resource = new CashResource_BYN();
        }
    	else {
    		// getInstance catches this exception and returns null, so callers that go through the
    		// cache see null, not the exception.
    		throw new IllegalArgumentException("Валюта "+currency+" не поддерживается");
    	}
	}
    
	/**
     * Записываем в кэш, где ключем является currency.
     * Для неподдерживаемой валюты возвращается null.
     */
    public static synchronized CashFactory getInstance(String currency) {
    	CashFactory ins = resources.get(currency);
		if (ins == null) {
			// A failed build is not stored, so the next call with the same code tries the
			// constructor again. A null key is accepted by HashMap and caches the RUB resource.
			try {
				ins = new CashFactory(currency);
				resources.put(currency, ins);
			}
			catch (Exception e) {
			}
		}
		return ins;
	}

    /**
     * Получаем экземпляр класса CashFactory с валютой из настроек системы
     */
	public static CashFactory getDefaultInstance() {
		return getInstance(SystemProp.getCurrency());
	}

	@Override
	public final CashUnit[] getCashUnits() {
		return resource.getCashUnits();
	}
	
	/**
	 * Returns the first note unit whose nominal equals the given Sum, or null if none does. For a
	 * BYN factory, Sum(50.0) returns unit 4.
	 */
	public final CashUnit getCashUnitByNominal(Sum nominal) {
		for (CashUnit cu : getCashUnits())
			if (cu.getNominal().equals(nominal))
				return cu;
		return null;
	}
	
	/**
	 * A null coin array (BGN, CNY) gives null at once; an empty one gives null after a loop that
	 * never runs.
	 */
	public final CashUnit getCoinUnitByNominal(Sum nominal) {
		CashUnit[] units = getCoinUnits();
		if (units != null) {
            // Coin nominals are stored multiplied by the wrapped resource's factor. KZT returns
            // 100, so a request for 0.5 is compared as 50 and can match KZT unit 12.
            int sf = resource.getCoinScaleFactor();
            
            if (sf != 1) {
                nominal = nominal.mul(sf);
            }
            
			for (CashUnit cu : units) {
				if (cu.getNominal().equals(nominal)) {
					return cu;
				}
            }
		}
		return null;
	}
	
	@Override
	public final CashBackCard getCashBackCard() {
		return resource.getCashBackCard();
	}

	@Override
	public final String getCurrency() {
		return resource.getCurrency();
	}
	
	@Override
	public CashUnit[] getCoinUnits() {
		return resource.getCoinUnits();
	}

    /**
     * Returns 1 for the factory itself. getCoinUnitByNominal reads the wrapped resource's factor
     * directly and does not call this method.
     */
    @Override
    public int getCoinScaleFactor() {
        return 1;
    }

	@Override
	public final Locale getLocale() {
		return resource.getLocale();
	}
		
	// Валюта исключена, если её нет в списке разрешённых валют,
	// а при пустом списке - если она не совпадает с валютой по умолчанию
	private static boolean isExcluded(String currency) {
        // The assignment inside the first condition reads the setting once, and the second branch
        // reuses that value. A non-empty list excludes any code that String.contains cannot find
        // in the raw string.
        String currencies;
		// An empty or missing list excludes everything except the code from
		// CurrencyUtil.getCurrencyOrDefault(null).
		if (((currencies = SystemProp.getCurrencies()) == null || currencies.isEmpty()) &&
				!CurrencyUtil.getCurrencyOrDefault(null).equals(currency))
			return true;
		else if (currencies != null && !currencies.isEmpty() && !currencies.contains(currency))
			return true;
		return false;
	}
	
	// Профиль наличных только для валют из списка разрешённых
	private static CashProfile findCashProfile(String currency) {
        // Returns null for a null code, a missing setting, a code not found as a substring of the
        // setting, or any exception thrown while the code is resolved or its profile is loaded.
        String currencies = SystemProp.getCurrencies();
        if (currency != null && currencies != null && currencies.contains(currency)) {
            try {
                return CurrencyLookup.loadProfile(CurrencyLookup.resolveCurrencyCode(currency));
            } catch (Exception exception) {
                return null;
            }
        }
        return null;
	}
}
