/*
 * Maps a set-donate element to a SetSumDonate action built from its from and type attributes, both
 * passed through as given; no attribute is required or validated here.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.SetSumDonate;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "set-donate")
public class SetDonateAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        String from = getAttribute(element, "from");
        String type = getAttribute(element, "type");
        return new SetSumDonate(from, type);
    }
}
