package ru.torteza.parser.adv.v2.actions;

/**
 * The action parsers marked ActionAnnotation extend this name of ActionParser.
 */
public abstract class ParseAction extends ActionParser {
}
