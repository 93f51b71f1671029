/*
 * Maps a clear-like element to a ClearLike action that carries its regex attribute as given; the
 * pattern is not compiled or checked here.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.ClearLike;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "clear-like")
public class ClearLikeAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) {
        return new ClearLike(getAttribute(element, "regex"));
    }
}
