/*
 * Base class for screen parsers: subclasses create a description, call applyCommonAttributes for
 * title, sound and decor, fill a field sequence, and finish with defaultButtons and
 * applyBarcodeScanner.
 */
package ru.torteza.parser.uni.elements;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.factory.BarcodeScannerFactory;

abstract class ScreenParser2 extends ElementParser {

    public abstract ScreenDescription parseScreen(ParserContext context, Element el) throws ParseException;

    public void applyBarcodeScanner(ScreenDescription sd, Element el) throws ParseException {
        BarcodeScanner bs = BarcodeScannerFactory.createScanner(el);
        // Only a non-null scanner is set, so a screen without a scanner element keeps whatever
        // scanner it already had.
        if (bs != null) {
            sd.setBarcodeScanner(bs);
        }
    }

    public static void applyCommonAttributes(ScreenDescription sd, Element el) {
        sd.setTitle(getAttribute(el, "message"));
        sd.setTitleId(getAttribute(el, "message-id"));
        sd.setSound(getAttribute(el, "sound"));
        String decor = getAttribute(el, "decor");
        sd.setDecor(decor);
        if (decor != null) {
            // The decor is appended to the current type, so type "popup" with decor "wide" becomes
            // "popup/wide"; callers that set a type afterwards replace it.
            sd.setType(sd.getType() + "/" + decor);
        }
    }

    protected static Map<String, ButtonInit> defaultButtons() {
        // A new map is made on each call, so changing one screen's buttons does not affect
        // another.
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("prev", new ButtonInit(null));
        buttons.put("exit", new ButtonInit(null));
        buttons.put("next", new ButtonInit(null));
        return buttons;
    }
}
