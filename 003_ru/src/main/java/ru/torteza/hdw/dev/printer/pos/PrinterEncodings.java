/*
 * Reads printer encoding settings from system properties on first use and caches them in static
 * fields. Each getter is synchronized, so initialisation happens once even across threads, and
 * property changes after that are ignored.
 */
package ru.torteza.hdw.dev.printer.pos;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import ru.torteza.hdw.support.BundleLoader;

public class PrinterEncodings {

	private static Map<Character, Character> replaces;

	private static Set<String> encodings;

	private static String encoding;

	private static synchronized Set<String> getEncodings() {
		if (encodings == null) {
			Set<String> res = new TreeSet<String>();
			res.add(getEncoding());
			String encs = System.getProperty("printer.encodings");
			if (encs != null) {
				// Entries are trimmed and only supported names are kept. The default encoding is
				// always in the set, which TreeSet keeps sorted.
				for (String enc : encs.split(",")) {
					enc = normalizeEncoding(enc);
					if (isSupportedEncoding(enc)) {
						res.add(enc);
					}
				}
			}
			encodings = Collections.unmodifiableSet(res);
		}
		return encodings;
	}

	public static synchronized String getEncoding() {
		if (encoding == null) {
			String enc = normalizeEncoding(System.getProperty("printer.encoding"));
			// Falls back to 866 when printer.encoding is unset, blank after trimming, or not a
			// charset name Java accepts.
			encoding = isSupportedEncoding(enc) ? enc : "866";
		}
		return encoding;
	}

	public static synchronized Map<Character, Character> getReplaces() {
		if (replaces == null) {
			Map<Character, Character> res = new HashMap<Character, Character>();
			String repl = System.getProperty("printer.replaces");
			if (repl != null) {
				// Each entry must be exactly two characters, source then replacement: "ab,cd" maps
				// a to b and c to d. Entries are not trimmed, so " ab" is skipped.
				for (String str : repl.split(",")) {
					if (str.length() == 2) {
						res.put(str.charAt(0), str.charAt(1));
					}
				}
			}
			String useReplace = System.getProperty("printer.replaces.internal");
			if (Boolean.parseBoolean(useReplace)) {
				String path = PrinterEncodings.class.getPackage().getName() + ".fonts.replace";
				ResourceBundle bundle = BundleLoader.loadBundle(path);
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						String alternative = bundle.getString(key);
						if (!alternative.isEmpty()) {
							// Maps the key's first character to the value's first character. These
							// entries are added later, so they override property pairs for the
							// same character.
							res.put(key.charAt(0), alternative.charAt(0));
						}
					}
				}
			}
			replaces = Collections.unmodifiableMap(res);
		}
		return replaces;
	}

	private static boolean isSupportedEncoding(String enc) {
		if (enc == null || enc.isEmpty()) {
			return false;
		}
		try {
			Charset.forName(enc);
			return true;
		} catch (Throwable ignore) {
		}
		return false;
	}

	private static String normalizeEncoding(String enc) {
		if (enc == null) {
			return null;
		}
		return enc.trim();
	}
}
