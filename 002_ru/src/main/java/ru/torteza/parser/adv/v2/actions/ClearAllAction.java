/*
 * Maps a clear-all element to a new ClearAll action; it reads neither the element's attributes nor
 * the parser context.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.ClearAll;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "clear-all")
public class ClearAllAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) {
        return new ClearAll();
    }
}
