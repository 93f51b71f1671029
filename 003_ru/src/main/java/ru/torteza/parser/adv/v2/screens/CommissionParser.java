/*
 * Builds a commission screen description from just the key attribute of the screen's field
 * element. The base parse then adds the common screen attributes.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.CommissionScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "Commission")
public final class CommissionParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element schema) {
		Element field = getElement(schema, "field");
		return new CommissionScreenDescription(getAttribute(field, "key"));
	}
}
