/*
 * parseScreen returns a bare confirmation description with its type set to confirm-service,
 * reading nothing from the element. All common attributes are left to the base parse.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenComponent;

@ScreenComponent(name = "ConfirmService")
public final class ConfirmServiceParser extends ScreenParser {

	@Override
	protected final ScreenDescription parseScreen(Element schema) {
		ConfirmScreenDescription sd = new ConfirmScreenDescription();
		sd.setType("confirm-service");
		return sd;
	}
}
