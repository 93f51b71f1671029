/*
 * Builds a confirmation screen description, also for the confirm-big alias. It holds the field
 * keys listed in the fields section's list attribute and a message, both read only when a fields
 * section exists.
 */
package ru.torteza.parser.adv.v2.screens;

import java.util.Arrays;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "confirm", aliases = {"confirm-big"})
public final class ConfirmParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element schema) {
		ConfirmScreenDescription sd = new ConfirmScreenDescription();
		Element fields = getElement(schema, "fields");
		if (fields != null) {
			String list = getAttribute(fields, "list");
			if (list != null) {
				// split drops trailing empty strings, so list="," yields zero entries and sets
				// nothing. "a, b" keeps " b" with its leading space.
				String[] aFields = list.split(",");
				if (aFields.length > 0) {
					sd.setFields(Arrays.asList(aFields));
				}
			}
			// The message element is searched on the screen element, not inside fields.
			Element message = getElement(schema, "message");
			if (message != null && message.getTextContent() != null) {
				sd.setMessage(message.getTextContent().trim());
			} else {
				sd.setMessage(getMessage(schema));
			}
		}
		return sd;
	}
}
