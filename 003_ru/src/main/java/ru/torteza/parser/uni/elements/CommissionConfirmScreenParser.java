/*
 * Parser registered as "commission-confirm" that builds a "commission" screen with the default
 * buttons, common attributes and an optional barcode scanner; it adds no fields.
 */
package ru.torteza.parser.uni.elements;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "commission-confirm")
final class CommissionConfirmScreenParser extends ScreenParser2 {

	@Override
	public final ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
		ScreenDescription sd = new ScreenDescription("commission");
		sd.setButtons(defaultButtons());
		applyCommonAttributes(sd, element);
		applyBarcodeScanner(sd, element);
		return sd;
	}

}
