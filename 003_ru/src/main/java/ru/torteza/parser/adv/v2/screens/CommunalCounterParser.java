/*
 * Builds a communal counter screen description from the fields section. The key attribute there is
 * mandatory, and the section's message is copied over.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.CommunalCounterScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "communalcounter")
public final class CommunalCounterParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element el) throws ParseException {
		CommunalCounterScreenDescription communalScreenDescription = new CommunalCounterScreenDescription();
		Element fields = getElement(el, "fields");
		String key;
		// A key that is null or only whitespace raises ParseException. Any other key is stored as
		// written, surrounding spaces included.
		if ((key = getAttribute(fields, "key")) != null && !key.trim().isEmpty()) {
			communalScreenDescription.setKey(key);
		} else {
			throw new ParseException("The key attribute is not specified");
		}
		communalScreenDescription.setMessage(getMessage(fields));
		return communalScreenDescription;
	}
}
