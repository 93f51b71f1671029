/*
 * Builds a Pack action from a pack element. It requires non-blank key and elements attributes and
 * reads type and additive as optional.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Pack;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "pack")
public class PackAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) throws ParseException {
        Pack pack = new Pack();
        pack.setType(getAttribute(element, "type"));
        pack.setKey(getKeyValue(element));
        pack.setElements(getElementsValue(element));
        // additive is true only for the exact text "true", so "TRUE", "yes" or an absent attribute
        // all give false.
        pack.setAdditive("true".equals(getAttribute(element, "additive")));

        return pack;
    }

    private String getKeyValue(Element el) throws ParseException {
        String key = getAttribute(el, "key");
        // A key made only of spaces fails like a missing one, but a valid key is returned
        // untrimmed, so " k " keeps its spaces.
        if (key == null || key.trim().isEmpty()) {
            throw new ParseException("Pack. Parameter 'key' not set");
        }
        return key;
    }

    private String getElementsValue(Element el) throws ParseException {
        String elements = getAttribute(el, "elements");
        // The same rule as for the key applies: blank text fails with ParseException, and any
        // other text is kept as written.
        if (elements == null || elements.trim().isEmpty()) {
            throw new ParseException("Pack. Parameter 'elements' not set");
        }
        return elements;
    }
}
