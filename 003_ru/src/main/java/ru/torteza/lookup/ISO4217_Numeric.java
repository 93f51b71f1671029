package ru.torteza.lookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import ru.torteza.util.Util;

/**
 * ISO 4217 currencies by numeric code, read once when the class loads (Context loads it with
 * ISO3166_1), from lines of the form "643 RUB Russian Ruble".
 */
public class ISO4217_Numeric {

	private static final HashMap<String, String> map = new HashMap<String, String>();

	static {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Util.loadResource(
				ISO4217_Numeric.class, "/resources/iso4217_numeric.txt"), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() < 4 || line.startsWith("#"))
					continue;
				map.put(line.substring(0, 3), line.substring(3 + 1));
			}
		} catch (IOException ex) {
			// Read errors make class initialization fail, as in ISO3166_1.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The letter code and name, such as "RUB Russian Ruble" for "643", or null.
	 */
	public static String getCurrencyForCode(String code) {

		return map.get(code);
	}
}
