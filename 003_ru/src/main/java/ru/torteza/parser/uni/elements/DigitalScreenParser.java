/*
 * Builds a "digital" screen from a numeric-field element: the screen's own attributes are applied
 * first, then NumericFieldParser turns that same element into the single field of the screen's
 * sequence, and a barcode scanner is attached if the element declares one.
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

@LabelTag(name = "numeric-field")
final class DigitalScreenParser extends ScreenParser2 {

    @Override
    public final ScreenDescription parseScreen(ParserContext context, Element el) throws ParseException {
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setButtons(defaultButtons());

        applyCommonAttributes(sd, el);

        List<IdentityField> fields = new ArrayList<IdentityField>();
        NumericFieldParser nfParser = new NumericFieldParser();

        // NumericFieldParser returns a one-element list, so index 0 is its only field.
        IdentityField nf = nfParser.parse(context, el).get(0);

        fields.add(nf);
        FieldSequence fs = new FieldSequence(fields);

        sd.setSequence(fs);
        applyBarcodeScanner(sd, el);
        return sd;
    }
}
