/*
 * Wraps the first field that TextSelectorParser reads from the same element into a "selector"
 * screen with default buttons and an optional barcode scanner.
 */
package ru.torteza.parser.uni.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "text-selector")
final class TextSelectorScreenParser extends ScreenParser2 {

	@Override
	public final ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
		List<IdentityField> fields = new ArrayList<IdentityField>();
		final ScreenDescription sd;
		sd = new ScreenDescription("selector");
		applyCommonAttributes(sd, element);
		TextSelectorParser parser = new TextSelectorParser();
		// An empty result from the parser throws IndexOutOfBoundsException, and any further fields
		// are ignored.
		fields.add(parser.parse(context, element).get(0));
		sd.setSequence(new FieldSequence(fields));
		final String decor = getAttribute(element, "decor");
		// A missing decor attribute falls back to "button".
		sd.setDecor(decor != null ? decor : "button");
		sd.setButtons(defaultButtons());
		applyBarcodeScanner(sd, element);
		return sd;
	}

}
