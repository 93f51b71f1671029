/*
 * Parses a ConfirmService screen into a ConfirmScreenDescription whose type is fixed to
 * confirm-service. The element's content is not read at all.
 */
package ru.torteza.parser.adv.v2.screens;

import org.w3c.dom.Element;

import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ScreenAnnotation;

@ScreenAnnotation(name="ConfirmService")
public class ConfirmServiceScreen extends ScreenParser{
    @Override
    protected ScreenDescription _parse(Element element) {
        ConfirmScreenDescription us=new ConfirmScreenDescription();
        us.setType("confirm-service");
        return us;
    }
}
