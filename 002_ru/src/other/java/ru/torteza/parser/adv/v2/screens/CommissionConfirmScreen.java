/*
 * Parses a Commission screen into a CommissionScreenDescription built from the key attribute of
 * its field child element. No other attributes or children are read.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.CommissionScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenAnnotation;

@ScreenAnnotation(name="Commission")
public class CommissionConfirmScreen extends ScreenParser {
    @Override
    protected ScreenDescription _parse(Element element) {
        Element field = getElement(element, "field");
        return new CommissionScreenDescription(getAttribute(field,"key"));
    }
}
