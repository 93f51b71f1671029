/*
 * Builds a Pack action from a pack element. The type is copied as given, key and elements must be
 * non-blank, and additive is a flag. The two static getters validate their attributes, so a bad
 * element throws before any Pack is returned.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Pack;
import ru.torteza.parser.NamedType;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

@NamedType(value = "pack")
public final class PackActionParser extends ActionParser {
    /**
     * A value of only spaces is rejected, but an accepted value is returned untrimmed, so " k "
     * stays " k ".
     */
    private static String getKey(Element el) throws ParseException {
        String key;
        if ((key=getAttribute(el, "key"))==null || key.trim().isEmpty()) {
            throw new ParseException("Pack. Parameter 'key' not set");
        }
        return key;
    }
    private static String getElementsAttribute(Element el) throws ParseException {
        String key;
        if ((key=getAttribute(el, "elements"))==null || key.trim().isEmpty()) {
            throw new ParseException("Pack. Parameter 'elements' not set");
        }
        return key;
    }
    @Override
    public final ActionElement parse(Element el, ParserContext ctx) throws ParseException {
        Pack result;
        (result = new Pack()).setType(getAttribute(el, "type"));
        result.setKey(getKey(el));
        result.setElements(getElementsAttribute(el));
        result.setAdditive("true".equals(getAttribute(el, "additive")));
        return result;
    }
}
