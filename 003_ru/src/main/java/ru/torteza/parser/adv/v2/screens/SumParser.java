/*
 * Builds the sum screen from a few attributes and replaces the base parse entirely. No fields,
 * events, navigation or common attribute overlay apply, and each call gets the same fixed five
 * actions.
 */
package ru.torteza.parser.adv.v2.screens;

import java.util.LinkedList;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.parser.ScreenComponent;
import ru.torteza.parser.adv.v2.ParserContext;

@ScreenComponent(name = "sum")
public final class SumParser extends ScreenParser {

	/**
	 * Fixed id given to every sum screen description.
	 */
	private static String sumScreenId = "sum-screen";

	@Override
	protected final ScreenDescription parseScreen(Element element) {
		String value = getAttribute(element, "sum");
		String title = getAttribute(element, "title");
		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setId(sumScreenId);
		// The type comes from the sum attribute and falls back to sum. The title and screen title
		// both come from title and fall back to id1.
		ssd.setType(value == null ? "sum" : value);
		ssd.setTitle(title == null ? "id1" : title);
		ssd.setScreenTitle(title == null ? "id1" : title);
		ssd.setDecor(getAttribute(element, "decor"));
		return ssd;
	}

	@Override
	public final AdvancedScreenDescription parse(Element element, ParserContext context) {
		// Actions are added in the order next, cbc, prev, exit, comm, each with a null second
		// argument. The context parameter is not read.
		ActionMap am = new ActionMap(new LinkedList<>());
		am.getActions().add(new Action("next", null));
		am.getActions().add(new Action("cbc", null));
		am.getActions().add(new Action("prev", null));
		am.getActions().add(new Action("exit", null));
		am.getActions().add(new Action("comm", null));
		return new AdvancedScreenDescription(parseScreen(element), am, null);
	}
}
