/*
 * Builds an information screen from an info-field element: its text becomes HTML content passed
 * through processPaths, with an optional image and extra button, plus the barcode scanner and the
 * default buttons.
 */
package ru.torteza.parser.uni.elements;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.LabelTag;
import ru.torteza.parser.ParseException;

@LabelTag(name = "info-field")
final class InfoScreenParser extends ScreenParser2 {

    @Override
    public final ScreenDescription parseScreen(ParserContext context, Element el) throws ParseException {
        InfoScreenDescription sd = new InfoScreenDescription();

        applyCommonAttributes(sd, el);
        final String raw = el.getTextContent();
        // Text that does not already begin with "<html>" gets that prefix, so "Hello" becomes
        // "<html>Hello"; whitespace before the tag counts as not beginning with it.
        sd.setInfo(processPaths(raw.startsWith("<html>") ? raw : "<html>" + raw));
        sd.setImage(getAttribute(el, "image"));

        {
            final String bth = getAttribute(el, "extra-button");
            // The button is created only when extra-button holds non-blank text; extra-file is
            // passed through as read.
            if (bth != null && !bth.trim().isEmpty()) {
                final ExtraButton button =
                        new ExtraButton(getAttribute(el, "extra-button"),
                        getAttribute(el, "extra-file"), 0);
                sd.setExtraButton(button);
            }
        }

        applyBarcodeScanner(sd, el);
        sd.setButtons(defaultButtons());
        return sd;
    }
}
