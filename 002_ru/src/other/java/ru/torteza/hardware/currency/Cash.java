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
 * Справочник валют: профили обработки д/с, номиналы купюр и монет,
 * правила форматирования сумм
 */
public class Cash {

	public static final String CURR_RUB = "RUB";
	public static final String CURR_UAH = "UAH";
	public static final String CURR_EUR = "EUR";
	public static final String CURR_USD = "USD";
	public static final String CURR_BGN = "BGN";

	private static final String PROP_FORMAT = "sumformat";
	private static final String PROP_SEPARATOR = ";";

	/**
	 * Loaded at class initialization; if the bundle is absent, the class cannot initialize at all.
	 */
	private static final ResourceBundle bundle =
			ResourceBundle.getBundle(Cash.class.getPackage().getName() + ".resources");


	/**
	 * Holds only profiles that were built successfully; a failed load is retried on the next call.
	 */
	private static final Map<String, CashProfile> cashMap = Collections.synchronizedMap(new HashMap<String, CashProfile>());
	/**
	 * Кэш соответствий страна -> код валюты
	 */
	private static final Map<String, String> cntMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Мьютекс
	 */
	private static final Object sync = new Object();
	/**
	 * Шаблоны для форматирования денежных сумм
	 * Ключ: код валюты
	 * Значение: строка с данными по форматированию
	 */
	private static Map<String, String> propMap;
	/**
	 * Информация о габаритах купюр
	 * Ключ: код купюры
	 * Значение: данные по погабаритам
	 */
	private static Map<Integer, Dimensions> dimensions;

	/**
	 * Получить данные о габаритах купюры
	 *
	 * @param denomination Купюра
	 * @return Данные о габаритах или DEFAULT если данных нет
	 */
	public static synchronized Dimensions getDimensions(Denomination denomination) {
		// Type 1 is a coin (see getDenomination), and dimensions exist only for notes.
		if (denomination == null || denomination.getType() == 1) {
			throw new IllegalArgumentException("Required note");
		}
		// Loaded once, under the class lock. Keys must be all digits and values three digits, "x",
		// then two digits, e.g. "157x69" gives 157, 69 and a fixed 120. Other entries are ignored.
		if (dimensions == null) {
			dimensions = new HashMap<Integer, Dimensions>();
			ResourceBundle db = ResourceBundle.getBundle(Cash.class.getPackage().getName() + ".dimensions");
			for (String s : db.keySet()) {
				if (s.matches("\\d+")) {
					String val = db.getString(s).trim();
					if (val.matches("\\d{3}x\\d{2}")) {
						String[] vals = val.split("x");
						dimensions.put(Integer.parseInt(s),
								new Dimensions(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), 120));
					}
				}
			}
		}
		Dimensions d = dimensions.get(denomination.getId());
		return d != null ? d : Dimensions.DEFAULT;
	}

	/**
	 * Получить купюру по коду валюты и номиналу в минорных единицах
	 *
	 * @param currency код валюты
	 * @param nominal  номинал в минорных единицах
	 * @return Представление купюры
	 * @throws CashProfileException  валюта не определена или не поддерживается
	 * @throws WrongNominalException Такой купюры нет
	 */
	public static Denomination getBill(String currency, int nominal) throws CashProfileException, WrongNominalException {
		CashProfile cp = getCashProfile(correctCode(currency));
		return cp.getBill(nominal);
	}

	/**
	 * Получить купюру по строке в формате "номинал валюта", например "100 USD"
	 */
	public static Denomination getBill(String str) throws CashProfileException, WrongNominalException {
		// Accepts whole amounts of up to 9 digits or fractions 0.x/0.xx, found anywhere in the
		// string: "100 USD" gives 10000, "0.5 EUR" gives 50.
		Pattern pattern = Pattern.compile("(\\d{1,9}|0\\.\\d{1,2})\\s*([A-Z]{3})");
		Matcher matcher = pattern.matcher(str);
		if (!matcher.find() || (matcher.groupCount() != 2)) {
			throw new WrongNominalException("Wrong format: " + str + ", example: 100 USD");
		}
		try {
			return getBill(matcher.group(2), (int) (Float.parseFloat(matcher.group(1)) * 100));
		} catch (NumberFormatException ex) {
			throw new WrongNominalException(ex);
		}
	}

	/**
	 * Получить монету по коду валюты и номиналу в минорных единицах
	 *
	 * @param currency код валюты
	 * @param nominal  номинал в минорных единицах
	 * @return Представление монеты
	 * @throws CashProfileException  валюта не определена или не поддерживается
	 * @throws WrongNominalException Такой монеты нет
	 */
	public static Denomination getCoin(String currency, int nominal) throws CashProfileException, WrongNominalException {
		CashProfile cp = getCashProfile(correctCode(currency));
		return cp.getCoin(nominal);
	}

	/**
	 * Same format as getBill(String); type 0 is a bill, 1 a coin.
	 */
	public static Denomination getDenomination(String str, int type) throws CashProfileException, WrongNominalException {
		Pattern pattern = Pattern.compile("(\\d{1,9}|0\\.\\d{1,2})\\s*([A-Z]{3})");
		Matcher matcher = pattern.matcher(str);
		if (!matcher.find() || (matcher.groupCount() != 2)) {
			throw new WrongNominalException("Wrong format: " + str + ", example: 100 USD");
		}
		try {
			return getDenomination(matcher.group(2), (int) (Float.parseFloat(matcher.group(1)) * 100), type);
		} catch (NumberFormatException ex) {
			throw new WrongNominalException(ex);
		}
	}

	public static Denomination getDenomination(String currency, int nominal, int type) throws CashProfileException, WrongNominalException {
		CashProfile cp = getCashProfile(correctCode(currency));
		switch (type) {
			case 0:
				return cp.getBill(nominal);
			case 1:
				return cp.getCoin(nominal);
			default:
				throw new IllegalArgumentException("Unknown denomination type: " + type);
		}
	}

	/**
	 * Falls back to the other type only on WrongNominalException; a bad currency still throws.
	 */
	public static Denomination getDenominationByPriority(String currency, int nominal, int firstType) throws CashProfileException, WrongNominalException {
		int secondType;
		if (firstType == 0) {
			secondType = 1;
		} else if (firstType == 1) {
			secondType = 0;
		} else {
			throw new IllegalArgumentException("Unknown denomination type: " + firstType);
		}
		CashProfile cp = getCashProfile(correctCode(currency));
		try {
			return cp.getDenomination(nominal, firstType);
		} catch (WrongNominalException ex) {
			return cp.getDenomination(nominal, secondType);
		}
	}

	/**
	 * Исправление кода валюты.
	 * Для обеспечения совместимости с существующими соглашениями по использованию кодов валют,
	 * коды заменяются на совместимые
	 *
	 * @param id Код валюты
	 * @return Исправленный код валюты
	 * @throws CashProfileException Нет кода валюты для страны
	 */
	public static String correctCode(String id) throws CashProfileException {
		if (id == null) {
			throw new NullPointerException("Currency code is null");
		}
		String currencyCode = id.trim();
		if (!currencyCode.matches("[A-Z]{2,3}")) {
			throw new IllegalArgumentException("Wrong code: " + currencyCode + ". Currency code must contain 2 or 3 letter, ");
		}
		String mapKey = "map." + currencyCode;
		if (bundle.containsKey(mapKey)) {
			currencyCode = bundle.getString(mapKey);
		}
		if (currencyCode.length() == 3) {
			currencyCode = currencyCode.substring(0, 2);
		}
		return getCountryCurrency(currencyCode);
	}

	/**
	 * Определить локаль по коду валюты
	 *
	 * @param country  Код валюты (RUB)
	 * @return Локаль валюты
	 * @throws CashProfileException Код не определен или не поддерживается
	 */
	public static Locale getLocale(String country) throws CashProfileException {
		return getCashProfile(country).getLocale();
	}

	/**
	 * Получить профиль обработки д/с по коду валюты
	 *
	 * @param code Код валюты
	 * @return Профиль обработки д/с
	 * @throws CashProfileException Код не определен или не поддерживается
	 */
	public static synchronized CashProfile getCashProfile(String code) throws CashProfileException {
		// Accepts only 3-character codes. Profiles come from curr_CODE.properties next to this
		// class.
		if (code == null) {
			throw new NullPointerException("Code is null");
		}
		if (code.length() != 3) {
			throw new CashProfileException("Wrong currency code: " + code);
		}
		// Format templates from the system property are read once, before the first profile, and
		// override the file's "format".
		if (propMap == null) {
			propMap = loadTemplateFromProp();
		}
		CashProfile cp = cashMap.get(code);
		if (cp == null) {
			if (!cashMap.containsKey(code)) {
				Properties prop = new Properties();
				InputStream is = Cash.class.getResourceAsStream("curr_" + code + ".properties");
				if (is != null) {
					try {
						prop.load(is);
						Denomination[] b = readByType(prop, code, "bill", 0);
						Denomination[] c = readByType(prop, code, "coin", 1);
						String dec = prop.getProperty("decimals", "2");
						if (!dec.matches("\\d")) {
							throw new CashProfileException("Param 'dec' is wrong");
						}
						String coinScale = prop.getProperty("coin-scale", "1");
						if (!coinScale.matches("\\d+")) {
							throw new CashProfileException("Param 'coin-scale' is wrong");
						}
						String locale = prop.getProperty("locale");
						if (locale == null || !locale.matches("[a-z]{2}_[A-Z]{2}")) {
							throw new CashProfileException("Param 'locale' is wrong");
						}
						String minBill = prop.getProperty("bill.min", "0");
						// bill.min and coin.min are single-digit positions in the list order of
						// "bill" and "coin"; with no coins, the minimum coin is null.
						if (!minBill.matches("\\d")) {
							throw new CashProfileException("Param 'bill.min' is wrong");
						}

						String minCoin = prop.getProperty("coin.min", "0");
						if (!minCoin.matches("\\d")) {
							throw new CashProfileException("Param 'coin.min' is wrong");
						}
						String template;
						if (propMap.containsKey(code)) {
							template = propMap.get(code);
						} else {
							template = prop.getProperty("format");
						}
						cp = new CashProfile(
								code,
								b,
								b[Integer.parseInt(minBill)],
								c,
								c.length > 0 ? c[Integer.parseInt(minCoin)] : (Denomination) null,
								Integer.parseInt(dec),
								Integer.parseInt(coinScale),
								new Locale(locale.substring(0, 2), locale.substring(3, 5)),
								template);
						cashMap.put(code, cp);
						return cp;
					} catch (IOException ex) {
						throw new CashProfileException("Currency " + code + " is not supported", ex);
					} finally {
						try {
							is.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
			throw new CashProfileException("Currency " + code + " is not supported");
		}
		return cp;
	}

	/**
	 * Parses the "sumformat" system property, e.g. "RUB:tmpl1;USD:tmpl2"; entries not matching
	 * CODE:text are skipped.
	 */
	private static Map<String, String> loadTemplateFromProp() {
		HashMap<String, String> map = new HashMap<String, String>();
		Pattern ptrn = Pattern.compile("([A-Z]{2,3}):(.*)");
		String format = System.getProperty(PROP_FORMAT);
		if (format == null) {
			return map;
		}
		String[] formats = format.split(PROP_SEPARATOR);
		for (String tmpl : formats) {
			Matcher m = ptrn.matcher(tmpl);
			if (m.matches() && m.group(1) != null && m.group(2) != null) {
				map.put(m.group(1), m.group(2));
			}
		}
		return map;
	}

	/**
	 * The value is a comma list of "a:b" pairs, both all digits; malformed pairs are dropped and
	 * list order is kept. A missing property yields an empty array.
	 */
	private static Denomination[] readByType(Properties prop, String code, String prefix, int type) {
		String val = prop.getProperty(prefix);
		if (val != null) {
			List<Denomination> res = new LinkedList<Denomination>();
			String[] list = val.split(",");
			for (String nom : list) {
				String[] paths = nom.split(":");
				if (paths.length == 2 && paths[0].matches("\\d+") && paths[1].matches("\\d+")) {
					Denomination den = new Denomination(
							Integer.parseInt(paths[1]), type, Integer.parseInt(paths[0]), code);
					res.add(den);
				}
			}
			return res.toArray(new Denomination[res.size()]);
		}
		return new Denomination[0];
	}

	/**
	 * RUB unless the "currency" system property is set.
	 */
	public static String getSystemCurrency() {
		return System.getProperty("currency", CURR_RUB);
	}

	/**
	 * Получение кода валюты по коду страны
	 * Пример: RU -> RUB
	 *
	 * @param id Идентификатор страны (ru, RU...)
	 * @return Код валюты
	 * @throws CashProfileException Нет кода валюты для страны
	 */
	private static String getCountryCurrency(String id) throws CashProfileException {
		// Keys are uppercased. Only found mappings are cached, so an unknown country rereads
		// resources.properties on every call. Mapped values must be exactly 3 characters.
		String code = id.toUpperCase();
		String cur;
		synchronized (sync) {
			cur = cntMap.get(code);
			if (cur == null) {
				if (!cntMap.containsKey(code)) {
					InputStream is = Cash.class.getResourceAsStream("resources.properties");
					if (is != null) {
						try {
							Properties prop = new Properties();
							prop.load(is);
							String currency = prop.getProperty("curr." + code);
							if (currency != null) {
								if (currency.length() == 3) {
									cur = currency;
									cntMap.put(code, cur);
									return currency;
								} else {
									throw new CashProfileException("Wrong data in profile. Curr: " + currency);
								}
							} else {
								throw new CashProfileException("Mapping country->currency is not found for " + code);
							}
						} catch (IOException ex) {
							throw new CashProfileException("Country code " + code + " is unknown", ex);
						} finally {
							try {
								is.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
				throw new CashProfileException("Country code " + code + " is unknown");
			}
		}
		return cur;
	}
}
