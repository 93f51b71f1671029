/*
 * Builds a "popup" screen whose field sequence comes from the element's child elements, each
 * parsed by its tag through ElementParsers.parseFields, while the barcode-scanner child is left to
 * applyBarcodeScanner.
 */
package ru.torteza.parser.uni.elements;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "popup-field")
final class PopupScreenParser extends ScreenParser2 {

    @Override
    public final ScreenDescription parseScreen(ParserContext context, Element element) throws ParseException {
        UniScreenDescription sd = new UniScreenDescription("popup");
        applyCommonAttributes(sd, element);

        final String type = getAttribute(element, "type");
        // Applied after applyCommonAttributes, so an explicit type replaces any "/decor" suffix
        // added there.
        if (type != null) {
            sd.setType(type);
        }

        List<IdentityField> fields = new LinkedList<IdentityField>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // parses each child element of the popup; the barcode scanner is read by applyBarcodeScanner
            if (children.item(i) instanceof Element && !"barcode-scanner".equals(children.item(i).getNodeName())) {
                fields.addAll(ElementParsers.parseFields(context, (Element) children.item(i)));
            }
        }

        FieldSequence seq = new FieldSequence(fields);
        sd.setSequence(seq);
        sd.setButtons(defaultButtons());
        applyBarcodeScanner(sd, element);
        return sd;
    }
}
