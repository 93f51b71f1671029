/*
 * Builds a SimpleFormatter from the mask and the single-character padding of a format element;
 * parseFormatterAlt returns the same as parseFormatter.
 */
package ru.torteza.parser.factory.formatter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

final class SimpleFormatterParser extends ElementParser implements FormatterParser { 

    @Override
    public final Formatter parseFormatter(final Element formatterNode) throws ParseException {
        String mask = getAttribute(formatterNode, "mask");
        String padding = getAttribute(formatterNode, "padding");
        if (padding != null && padding.length() != 1) {
            throw new ParseException("Padding must consist of 1 character");
        }
        // The mask is passed on as read. Padding becomes a Character only when present, so "*"
        // gives '*' and an absent padding passes null.
        return new SimpleFormatter(mask, padding != null ? Character.valueOf(padding.charAt(0)) : null);
    }
 

	@Override
	public final Formatter parseFormatterAlt(final Element formatterNode)
			throws ParseException {
		return parseFormatter(formatterNode);
	}
    
    
}
