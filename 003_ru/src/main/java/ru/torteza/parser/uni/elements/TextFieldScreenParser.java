/*
 * Wraps the single TextField that TextFieldParser reads from the same element into a screen with
 * default buttons and an optional barcode scanner.
 */
package ru.torteza.parser.uni.elements;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "text-field")
final class TextFieldScreenParser extends ScreenParser2 {

	@Override
	public final ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
		List<IdentityField> fields = new LinkedList<IdentityField>();
		TextFieldParser textFieldParser = new TextFieldParser();
		List<? extends IdentityField> parsedFields = textFieldParser.parse(context, element);
		TextField tf = (TextField) parsedFields.get(0);
		fields.add(tf);

		// Screen type is "digital" for a Digital keyboard and "letter" otherwise; a null keyboard
		// would throw NullPointerException here.
		ScreenDescription sd = new ScreenDescription(tf.getKeyboard().getType() == KeyboardType.Digital ? "digital" : "letter");
		applyCommonAttributes(sd, element);
		final String decor = getAttribute(element, "decor");
		// A missing decor attribute falls back to "button".
		sd.setDecor(decor != null ? decor : "button");
		sd.setSequence(new FieldSequence(fields));
		sd.setButtons(defaultButtons());
		applyBarcodeScanner(sd, element);
		return sd;
	}

}
