/*
 * Builds a "selector" screen from an image-selector element: TextSelectorParser turns that same
 * element into the screen's single field, and the decor falls back to "image".
 */
package ru.torteza.parser.uni.elements;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "image-selector")
final class ImageSelectorScreenParser extends ScreenParser2 {

    @Override
    public final ScreenDescription parseScreen(ParserContext context, Element el)
            throws ParseException {
        ScreenDescription sd = new ScreenDescription("selector");
        applyCommonAttributes(sd, el);

        List<IdentityField> fields = new LinkedList<IdentityField>();
        TextSelectorParser tsp = new TextSelectorParser();
        fields.add(tsp.parse(context, el).get(0));

        FieldSequence seq = new FieldSequence(fields);
        sd.setSequence(seq);

        String imgs = getAttribute(el, "decor");
        // This replaces the decor set by applyCommonAttributes; with no decor attribute the decor
        // becomes "image", but the type gets no "/image" suffix, since that suffix is added only
        // inside applyCommonAttributes.
        sd.setDecor(imgs != null ? imgs : "image");
        sd.setButtons(defaultButtons());

        applyBarcodeScanner(sd, el);
        return sd;
    }
}
