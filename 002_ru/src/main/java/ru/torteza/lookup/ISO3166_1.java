package ru.torteza.lookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import ru.torteza.util.Util;

public class ISO3166_1 {

	/**
	 * Filled once when the class loads; keys are the first three characters of each data line.
	 */
	private static final HashMap<String, String> map = readTable("/resources/iso3166_1_numeric.txt");

	/**
	 * Reads a code table (also ISO4217_Numeric's): a data line is a code of three characters, a
	 * separator and the name; short lines and lines starting with "#" are skipped.
	 */
	static HashMap<String, String> readTable(String resource) {
		HashMap<String, String> map = new HashMap<String, String>();
		BufferedReader br = null;
		boolean needClose = false;

		try {
			needClose = true;
			br = new BufferedReader(new InputStreamReader(Util.loadResource(
					ISO3166_1.class, resource),
					"UTF-8"));

			String line;
			while ((line = br.readLine()) != null) {

				if (line.trim().length() < 4 || line.startsWith("#"))
					continue;

				// Characters 0-2 form the key, character 3 is a separator, and the rest is the
				// name.
				map.put(line.substring(0, 3), line.substring(3 + 1));
			}

			needClose = false;

		} catch (IOException ex) {
			// Read errors make class initialization fail.
			throw new RuntimeException(ex);
		} finally {
			if (needClose && br != null)
				try {
					br.close();
				} catch (IOException e) {
				}
		}

		try {
			br.close();
		} catch (IOException e) {
		}
		return map;
	}

	public static String getCountryForCode(int code) {

		return getCountryForCode(String.format(java.util.Locale.ROOT, "%03d", code));
	}

	public static String getCountryForCode(String code) {

		return map.get(code);
	}

}
