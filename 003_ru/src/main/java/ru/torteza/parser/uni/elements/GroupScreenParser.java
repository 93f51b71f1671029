/*
 * Builds a "letter" screen from a group-field element. Each child except the barcode scanner
 * becomes one or more fields through ElementParsers.parseFields, and these are gathered in
 * document order into the screen's field sequence.
 */
package ru.torteza.parser.uni.elements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "group-field")
public final class GroupScreenParser extends ScreenParser2 {

    @Override
    public final ScreenDescription parseScreen(ParserContext context, Element element)
            throws ParseException {

        UniScreenDescription sd = new UniScreenDescription("letter");

        final String width = getAttribute(element, "title-width");
        if (width != null) {
            // A non-numeric title-width throws NumberFormatException; a numeric one is used only
            // when it is a multiple of 10, so 120 is applied and 125 is ignored.
            int theWidth = Integer.parseInt(width);
            if (theWidth % 10 == 0) {
                sd.setTitleWidth(theWidth);
            }
        }
        applyCommonAttributes(sd, element);

        final String type = getAttribute(element, "type");
        // Set after applyCommonAttributes, so an explicit type replaces the type that a decor
        // attribute had suffixed.
        if (type != null) {
            sd.setType(type);
        }
        List<IdentityField> fields = new ArrayList<IdentityField>();

        for (Element el : getChildElements(element)) {
            if ("barcode-scanner".equals(el.getTagName())) {
                // handled by applyBarcodeScanner
            } else {
                // One child may yield several fields; addAll keeps them in their returned order.
                fields.addAll(ElementParsers.parseFields(context, el));
            }
        }


        FieldSequence seq = new FieldSequence(fields);
        sd.setSequence(seq);

        sd.setButtons(defaultButtons());
        applyBarcodeScanner(sd, element);
        return sd;
    }
}
