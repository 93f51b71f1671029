/*
 * Static entry point that passes each screen, field and action registry request to one shared
 * StaticParseElementSearcher, serializing the calls on the class lock.
 */
package ru.torteza.parser;

import java.util.Map;

import ru.torteza.parser.adv.v2.actions.ParseAction;
import ru.torteza.parser.adv.v2.fields.FieldParser;
import ru.torteza.parser.adv.v2.screens.ScreenParser;

public class ParseElementSearcher {
	
	private final static ParseElementSearcherEngine IMPL = new StaticParseElementSearcher();

	public static synchronized Map<String, ScreenParser> getAllScreens() {
		return IMPL.getAllScreens();
	}

	public static synchronized Map<String, FieldParser> getAllFields() {
		return IMPL.getAllFields();
	}
	
	public static synchronized Map<String, ParseAction> getAllActions() {
		return IMPL.getAllActions();
	}
}
