/*
 * Looks up a text first in a static Properties table, then in each registered
 * InternationalizationSource in order, and falls back to the identifier itself.
 */
package org.syvovio.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class InternationalizationManager {

	private static Properties properties = new Properties();
	private static ArrayList sources = new ArrayList();

	/**
	 * Interface to support advanced lookup
	 */
	public interface InternationalizationSource {
		public String getString(String ident);
	}

	public static String getString(String identifier) {
		try {
			String s = properties.getProperty(identifier);
			if (s != null) {
				return s;
			}
			Iterator i = sources.iterator();
			while (i.hasNext()) {
				InternationalizationSource source = (InternationalizationSource) i.next();
				s = source.getString(identifier);
				if (s != null) {
					return s;
				}
			}
			return identifier;
		} catch (Exception e) {
			// A null identifier makes Properties.getProperty throw, which is answered with
			// "(null)"; any other failure is rethrown wrapped.
			if (identifier == null) {
				return "(null)";
			}
			throw new RuntimeException("Error while looking up internationalization", e);
		}
	}

}
