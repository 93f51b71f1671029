/*
 * Creates a generic screen description whose one screen-specific setting is the screen element's
 * focused-field attribute. Everything else comes from the base parse.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "default")
public final class DefaultParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element el) {
		UniScreenDescription fd = new UniScreenDescription();
		fd.setFocusedField(getAttribute(el, "focused-field"));
		return fd;
	}
}
