/*
 * Turns a row element into a whole screen of kind "letter" carrying the common attributes, the
 * default buttons and the barcode scanner settings. Its field sequence comes from running
 * RowParser on the same element, so RowParser's width checks and its row-parameter registration
 * apply here too.
 */
package ru.torteza.parser.uni.elements;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "row")
public final class RowScreenParser extends ScreenParser2 {

	@Override
	public ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
		UniScreenDescription screen = new UniScreenDescription("letter");
		applyCommonAttributes(screen, element);
		RowParser parser = new RowParser();
		List<IdentityField> fields = parser.parse(context, element);
		screen.setSequence(new FieldSequence(fields));
		screen.setButtons(defaultButtons());
		super.applyBarcodeScanner(screen, element);
		return screen;
	}

}
