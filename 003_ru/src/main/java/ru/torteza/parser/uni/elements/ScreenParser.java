/*
 * Base for parsers that turn an element into an InputElement, with static helpers for screen
 * setup.
 */
package ru.torteza.parser.uni.elements;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.BarcodeScannerFactory;

public abstract class ScreenParser extends ElementParser {

	public abstract InputElement createElement(Element element) throws ParseException;

	/**
	 * Apply barcode parameters.
	 *
	 * @param sd screen for apply
	 * @param elem element with barcode param
	 * @throws ParseException if error on applying
	 */
	private static void applyBarcode(ScreenDescription sd, Element elem) throws ParseException {
		BarcodeScanner scanner = BarcodeScannerFactory.createScanner(elem);

		// A null scanner leaves any scanner already on the screen in place.
		if (scanner != null) {
			sd.setBarcodeScanner(scanner);
		}
	}

	/**
	 * Copies the message, message-id and type attributes into title, title id and decor; the type
	 * attribute goes to decor, not to the screen type.
	 */
	private static void applyTitle(ScreenDescription sd, Element elem) {
		sd.setTitle(getAttribute(elem, "message"));
		sd.setTitleId(getAttribute(elem, "message-id"));
		sd.setDecor(getAttribute(elem, "type"));
	}

	/**
	 * A new map on each call, so one screen's buttons can be changed without touching another's;
	 * each button starts with a null argument.
	 */
	private static Map<String, ButtonInit> defaultButtons() {
		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		buttons.put("prev", new ButtonInit(null));
		buttons.put("exit", new ButtonInit(null));
		buttons.put("next", new ButtonInit(null));
		return buttons;
	}

}
