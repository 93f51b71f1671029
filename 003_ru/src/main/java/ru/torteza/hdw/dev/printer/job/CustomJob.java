/*
 * Immutable holder for a custom print request: a data map, a locale and a template string, each
 * rejected with a NullPointerException when null. The constructor and getters are private, so
 * nothing outside the class can build an instance or read its fields directly. toString renders
 * all three values for logging.
 */
package ru.torteza.hdw.dev.printer.job;

import java.util.Locale;
import java.util.Map;

/**
 * Кастомная печать
 */
public final class CustomJob {
	private final Map<String, Object> data;
	private final Locale locale;
	private final String template;

	@SuppressWarnings("UnusedDeclaration")
    private CustomJob(Map<String, Object> data, Locale locale, String template) {
		// The map is stored by reference, so later changes made through the caller's map show up
		// here.
		if (data == null) throw new NullPointerException("data");
		if ( locale == null ) throw new NullPointerException("locale");
		if ( template == null ) throw new NullPointerException("template");
		this.data = data;
		this.locale = locale;
		this.template = template;
	}

	@SuppressWarnings("UnusedDeclaration")
    private Map<String, Object> getData() {
		return data;
	}

	@SuppressWarnings("UnusedDeclaration")
    private Locale getLocale() {
		return locale;
	}

	@SuppressWarnings("UnusedDeclaration")
    private String getTemplate() {
		return template;
	}

	@Override
	public final String toString() {
		return "CustomJob{" +
				"data=" + data +
				", locale=" + locale +
				", template='" + template + '\'' +
				'}';
	}
}
