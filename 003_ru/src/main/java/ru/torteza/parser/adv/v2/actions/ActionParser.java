/*
 * Abstract base for action parsers: each subclass turns one DOM action element, with the shared
 * parser context, into an ActionElement.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

public abstract class ActionParser extends ElementParser {
    public abstract ActionElement parse(Element context, ParserContext parserContext) throws ParseException;
}
