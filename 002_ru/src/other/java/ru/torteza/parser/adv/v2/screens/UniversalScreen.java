/*
 * Parses the default screen type into a UniScreenDescription that takes only the element's
 * focused-field attribute. Other attributes and children are ignored.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.parser.ScreenAnnotation;

@ScreenAnnotation(name="default")
public class UniversalScreen extends ScreenParser {
    @Override
    protected ScreenDescription _parse(Element element) {
        UniScreenDescription us=new UniScreenDescription();
        us.setFocusedField(this.getAttribute(element, "focused-field"));
        return us;
    }
}
