/*
 * Builds a communal screen description from the required fields section. It rejects a missing or
 * blank key attribute and copies the section's message.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.CommunalScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "communal")
public final class CommunalParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element el) throws ParseException {
		CommunalScreenDescription communalScreenDescription = new CommunalScreenDescription();
		Element fields = getNotNullElement(el, "fields", "CommunalScreen. Section 'fields' not found");
		String key;
		// For example, key="  " trims to empty and throws, while key=" 42 " passes and is stored
		// untrimmed.
		if ((key = getAttribute(fields, "key")) != null && !key.trim().isEmpty()) {
			communalScreenDescription.setKey(key);
		} else {
			throw new ParseException("CommunalScreen.Attribute 'key' not set");
		}
		communalScreenDescription.setMessage(getMessage(fields));
		return communalScreenDescription;
	}
}
