/*
 * Builds a price screen description. It requires the fields section and a key attribute on it, and
 * copies the section's message.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.PriceScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "price")
public final class PriceParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element el) throws ParseException {
		Element fields = getNotNullElement(el, "fields", "Price. Section 'fields' not found");
		String key = getNotNullAttribute(fields, "key", "Price. Atribute 'key' not set");
		// A key that is present but only whitespace is rejected with its own message. A valid key
		// is stored untrimmed.
		if (key.trim().isEmpty()) {
			throw new ParseException("Price. Atribute 'key' empty");
		}
		PriceScreenDescription screenDescription = new PriceScreenDescription();
		screenDescription.setKey(key);
		screenDescription.setMessage(getMessage(fields));
		return screenDescription;
	}
}
