/*
 * Maps a print element to a CustomPrint action that holds its template attribute; the template
 * name is passed on unchecked and the parser context is not used.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.print.CustomPrint;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "print")
public class PrintAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) {
        return new CustomPrint(getAttribute(element, "template"));
    }
}
