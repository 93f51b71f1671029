/*
 * Maps a set-sum-limit element to a SetSumLimit action from its from, type and target attributes,
 * in that constructor order; none of them is required or validated here.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.SetSumLimit;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "set-sum-limit")
public class SetSumLimitAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        return new SetSumLimit(
                getAttribute(element, "from"),
                getAttribute(element, "type"),
                getAttribute(element, "target")
        );
    }
}
