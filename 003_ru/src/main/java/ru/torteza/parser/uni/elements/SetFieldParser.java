/*
 * Builds an InputElement from a set-field action element, copying the key, titles and title ids
 * from attributes and reusing the value as its own title. Values for the names id1 and id2 are
 * checked before use.
 */
package ru.torteza.parser.uni.elements;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserParams;
import ru.torteza.parser.TypeTag;

@TypeTag(name = "set-field")
final class SetFieldParser extends ScreenParser {
	@Override
	public InputElement createElement(Element element) throws ParseException {
		InputElement result = new InputElement();
		final String name = getAttribute(element, "name");
		String value = getAttribute(element, "value");
		// Each call acts only when name equals its node, so at most one of the two calls changes
		// the value. Any other name passes through unchecked, null included.
		value = validateValue("id1", name, value);
		value = validateValue("id2", name, value);
		result.setKey(name);
		result.setKeyTitle(super.getAttribute(element, "title"));
		result.setValue(value);
		result.setValueTitle(value);
		result.setKeyTitleId(getAttribute(element, "key-title-id"));
		result.setValueTitleId(getAttribute(element, "value-title-id"));
		int flags = getFlags(element);
		String showOnConfirm;
		// The attribute is optional; when it is present and not "true" (ignoring case), bit 1 is
		// added to the parsed flags.
		if ((showOnConfirm = getAttribute(element, "show-on-confirm")) != null && ! Boolean.parseBoolean(showOnConfirm)) {
			flags |= 1;
		}
		result.setFlags(flags);
		return result;
	}

	private static String validateValue(String node, String name, String value) throws ParseException {
		int params = FormParser.getParams();
		if (! node.equals(name)) {
			return value;
		}
			
		if (value != null && ! value.isEmpty()) {
			// A 45-character value, for example, is cut to its first 40 characters unless the flag
			// for that name is set in the parse params (64 for id1, 128 for id2), in which case it
			// is an error.
			if (value.length() > 40) {
				// Depending on the parse flags, an overlong value is either an error or truncated
				if (ParserParams.hasFlag(params, "id1".equals(node)? 64: 128))
					throw new ParseException("Value '" + node + "' > 40 symbols");
				else {
					return value.substring(0, 40);
				}
			}
			return value;
		} else {
			throw new ParseException("Action 'set'. Value '" + node + "' is empty");
		}
	}
}
