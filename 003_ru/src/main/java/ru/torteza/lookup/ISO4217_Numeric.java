package ru.torteza.lookup;

import java.util.HashMap;

/**
 * ISO 4217 currencies by numeric code, read once when the class loads (Context loads it with
 * ISO3166_1), from lines of the form "643 RUB Russian Ruble".
 */
public class ISO4217_Numeric {

	private static final HashMap<String, String> map = ISO3166_1.readTable("/resources/iso4217_numeric.txt");

	/**
	 * The letter code and name, such as "RUB Russian Ruble" for "643", or null.
	 */
	public static String getCurrencyForCode(String code) {

		return map.get(code);
	}
}
