/*
 * Supplies the three parser registries, each keyed by tag name.
 */
package ru.torteza.parser.uni.elements;

import java.util.Map;

interface ParserSource {

	Map<String, ScreenParser2> screenParsers();

	Map<String, FieldParser> fieldParsers();

	Map<String, ScreenParser> elementParsers();

}
