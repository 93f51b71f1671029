/*
 * Base for parsers of field elements, each turning one element into a list of fields; the
 * subclasses here return single-element lists.
 */
package ru.torteza.parser.uni.elements;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

abstract class FieldParser extends ElementParser {

	public abstract List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException;

}
