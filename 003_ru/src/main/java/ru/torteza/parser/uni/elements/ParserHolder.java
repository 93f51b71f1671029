/*
 * Static access point that forwards each registry request to a single ParserRegistry created when
 * this class is initialized.
 */
package ru.torteza.parser.uni.elements;

import java.util.Map;

final class ParserHolder {

	private static final ParserSource source = new ParserRegistry();

	private ParserHolder() {
	}

	public static Map<String, ScreenParser2> screenParsers() {
		return source.screenParsers();
	}

	public static Map<String, FieldParser> fieldParsers() {
		return source.fieldParsers();
	}

	public static Map<String, ScreenParser> elementParsers() {
		return source.elementParsers();
	}

}
