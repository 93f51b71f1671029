/*
 * Turns a filter element into a MaskFilter from its mask attribute, read with the DOM
 * getAttribute; parseFilterAlt just delegates to parseFilter.
 */
package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.MaskFilter;

final class MaskFilterParser implements FilterParser {

	@Override
	public final Filter parseFilter(final Element element) {
		return new MaskFilter(element.getAttribute("mask"));
	}

	@Override
	public final Filter parseFilterAlt(final Element element) {
		return parseFilter(element);
	}

}
