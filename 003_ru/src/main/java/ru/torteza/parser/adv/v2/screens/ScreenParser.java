/*
 * parse first lets a subclass build its specific description from the screen element through
 * parseScreen. It then overlays the common attributes, takes a decor from the type when none is
 * given, attaches a barcode scanner, and collects the screen's actions, navigation buttons, field
 * sequence and event rules. The result bundles the description with the action map and the
 * navigation map. A subclass that overrides parse, as SumParser does, skips all of this shared
 * work.
 */
package ru.torteza.parser.adv.v2.screens;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.simple.Goto;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ElementParsers;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;
import ru.torteza.parser.factory.BarcodeScannerFactory;

public abstract class ScreenParser extends ElementParser {

	/**
	 * Separator between the screen type and a decor name embedded in it, as in a type of
	 * confirm/dark.
	 */
	private static String slash = "/";

	/**
	 * Runs before the shared attributes are set, so any type, id, title or decor set here is
	 * replaced by parse unless the subclass also overrides parse.
	 */
	protected abstract ScreenDescription parseScreen(Element schema) throws ParseException;

	public AdvancedScreenDescription parse(Element element, ParserContext context) throws ParseException {
		ScreenDescription sd = parseScreen(element);
		// The type is lower-cased before it is stored and before decor is taken from it, so
		// Confirm/Dark and confirm/dark give the same result.
		String value = getAttribute(element, "type").toLowerCase();
		sd.setType(value);
		sd.setId(getAttribute(element, "id"));
		// Subtitle and decor use the DOM getAttribute directly, which yields an empty string for a
		// missing attribute. The decor check below relies on that empty value.
		sd.setSubtitle(element.getAttribute("subtitle"));
		sd.setTitleId(getAttribute(element, "title-id"));
		sd.setTitleAttr(getAttribute(element, "title-attr"));
		sd.setDecor(element.getAttribute("decor"));
		sd.setTitle(getAttribute(element, "title"));
		sd.setSound(getAttribute(element, "sound"));
		// Decor is taken from the type only when no decor attribute is set. For confirm/dark/big
		// the decor starts at index 8 and the next slash sits at 12, giving dark. For confirm/dark
		// the end is the string length, also giving dark. With no slash the start is 0 and nothing
		// changes.
		int i = value.indexOf(slash) + 1;
		if (sd.getDecor().isEmpty() && i > 0) {
			int end = value.indexOf(slash, i);
			end = end < 0 ? value.length() : end;
			String decor = value.substring(i, end);
			sd.setDecor(decor);
		}
		sd.setBarcodeScanner(BarcodeScannerFactory.createScanner(element));

		ActionMap am = ElementParsers.parseActions(element, context);

		ActionMap navi = null;
		Element navigation = getElement(element, "navigation");
		if (navigation != null) {
			// All action entries go into the list before any goto-action entries, so buttons are
			// grouped by kind rather than kept in document order.
			List<Action> list = new ArrayList<>();
			List<Element> actions = getElements(navigation, "action");
			if (!actions.isEmpty()) {
				for (Element action : actions) {
					String actionType = getAttribute(action, "type").toLowerCase();
					String rawTitle = getAttribute(action, "title");
					// Only action titles are trimmed and have a literal backslash-n turned into a
					// line break, so " Pay\nnow " shows as two lines. goto-action titles below are
					// used as given.
					String actionTitle = rawTitle == null ? null : rawTitle.trim().replace("\\n", "\n");
					String actionTitleId = getAttribute(action, "title-id");
					// Only the value true, in any letter case, marks the button as current. A
					// missing or other value leaves it false.
					boolean current = "true".equalsIgnoreCase(getAttribute(action, "current"));
					Action act = new Action();
					act.setType(actionType);
					act.setTitle(actionTitle);
					act.setCurent(current);
					act.setTitleId(actionTitleId);
					act.setSequence(ElementParsers.parseActionElements(action, context));
					list.add(act);
				}
			}

			// обработчик для <goto-action/>
			List<Element> jumpAction = getElements(navigation, "goto-action");
			if (!jumpAction.isEmpty()) {
				for (Element jAction : jumpAction) {
					String actionType = getAttribute(jAction, "type").toLowerCase();
					String actionTitle = getAttribute(jAction, "title");
					String target = getAttribute(jAction, "target");
					String actionTitleId = getAttribute(jAction, "title-id");
					// A goto-action becomes a button whose sequence is a single Goto step to its
					// target attribute.
					Action act = new Action(actionType, actionTitle, actionTitleId);
					List<ActionElement> g = new ArrayList<>();
					g.add(new Goto(target));
					act.setSequence(g);
					list.add(act);
				}
			}
			// An empty list gives null, so a navigation section with no entries looks the same as
			// no section at all.
			navi = list.isEmpty() ? null : new ActionMap(list);
		}
		Element fields = getElement(element, "fields");
		// The same fields section that some subclasses read for their key is parsed here into the
		// screen's field sequence. Without the section the sequence is null.
		sd.setSequence(fields == null ? null : new FieldSequence(ElementParsers.parseFields(fields)));
		sd.setEventRules(parseEventRules(element));
		return new AdvancedScreenDescription(sd, am, navi);
	}

	private AdvancedScreenDescription fillDescription(ScreenDescription sd, Element element, ParserContext context)
			throws ParseException {

		String value = getAttribute(element, "type").toLowerCase();
		sd.setType(value);
		sd.setId(getAttribute(element, "id"));
		sd.setSubtitle(element.getAttribute("subtitle"));
		sd.setTitleId(getAttribute(element, "title-id"));
		sd.setTitleAttr(getAttribute(element, "title-attr"));
		sd.setDecor(element.getAttribute("decor"));
		sd.setTitle(getAttribute(element, "title"));
		sd.setSound(getAttribute(element, "sound"));

		int i = value.indexOf(slash) + 1;
		if (sd.getDecor().isEmpty() && i > 0) {
			int end = value.indexOf(slash, i);
			end = end < 0 ? value.length() : end;
			String decor = value.substring(i, end);
			sd.setDecor(decor);
		}

		sd.setBarcodeScanner(BarcodeScannerFactory.createScanner(element));
		ActionMap am = ElementParsers.parseActions(element, context);
		ActionMap navi = parseNavigation(element, context);
		sd.setSequence(parseFields(element));
		sd.setEventRules(parseEventRules(element));

		return new AdvancedScreenDescription(sd, am, navi);
	}

	/**
	 * Returns null when there is no events section, but an empty list when the section has no
	 * event entries. Any event missing its type or action, or with a type other than
	 * CARD_STATE_INSIDE, fails the whole screen with ParseException.
	 */
	private static List<EventRule> parseEventRules(Element element) throws ParseException {
		Element eventsSection = getElement(element, "events");
		List<EventRule> eventRules = null;
		if (eventsSection != null) {
			eventRules = new ArrayList<>();
			List<Element> events = getElements(eventsSection, "event");
			for (Element event : events) {
				String type = getAttribute(event, "type");
				String action = getAttribute(event, "action");
				if (type == null || type.isEmpty() || action == null || action.isEmpty()) {
					throw new ParseException("Event type or action is wrong: " + type + "," + action);
				}
				Event ev;
				// CARD_STATE_INSIDE is the one accepted type, and it maps to an Event built with
				// code 0.
				if ("CARD_STATE_INSIDE".equals(type)) {
					ev = new Event(0);
				} else {
					throw new ParseException("Wrong event type: " + type);
				}
				eventRules.add(new EventRule(ev, action));
			}
		}
		return eventRules;
	}

	private static ActionMap parseNavigation(Element element, ParserContext context) throws ParseException {
		Element navigation = getElement(element, "navigation");
		if (navigation == null) {
			return null;
		}
		List<Action> list = new ArrayList<>();
		List<Element> actions = getElements(navigation, "action");
		if (!actions.isEmpty()) {
			for (Element action : actions) {
				String actionType = getAttribute(action, "type").toLowerCase();
				String rawTitle = getAttribute(action, "title");
				String actionTitle = rawTitle == null ? null : rawTitle.trim().replace("\\n", "\n");
				String actionTitleId = getAttribute(action, "title-id");
				boolean current = "true".equalsIgnoreCase(getAttribute(action, "current"));
				Action act = new Action();
				act.setType(actionType);
				act.setTitle(actionTitle);
				act.setCurent(current);
				act.setTitleId(actionTitleId);
				act.setSequence(ElementParsers.parseActionElements(action, context));
				list.add(act);
			}
		}

		// обработчик для <goto-action/>
		List<Element> jumpAction = getElements(navigation, "goto-action");
		if (!jumpAction.isEmpty()) {
			for (Element jAction : jumpAction) {
				String actionType = getAttribute(jAction, "type").toLowerCase();
				String actionTitle = getAttribute(jAction, "title");
				String target = getAttribute(jAction, "target");
				String actionTitleId = getAttribute(jAction, "title-id");
				Action act = new Action(actionType, actionTitle, actionTitleId);
				List<ActionElement> g = new ArrayList<>();
				g.add(new Goto(target));
				act.setSequence(g);
				list.add(act);
			}
		}
		return list.isEmpty() ? null : new ActionMap(list);
	}

	private static FieldSequence parseFields(Element element) throws ParseException {
		Element fields = getElement(element, "fields");
		if (fields == null) {
			return null;
		} else {
			return new FieldSequence(ElementParsers.parseFields(fields));
		}
	}
}
