/*
 * Picks the modificator factory for an element; regex is the only kind, and every other case
 * returns null.
 */
package ru.torteza.parser.factory.modificator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.parser.BaseElementParser;

public class ModificatorFactory extends BaseElementParser {
    private static final String REGEX = "regex";

    /**
     * The universal format ignores the type attribute, so any non-null element becomes a regex
     * modificator.
     */
    public static Modificator createUni(Element elmnt) {
        if (elmnt != null) {
            return new RegexModificatorFactory().createUni(elmnt);
        }
        return null;
    }

    public static Modificator createAdv(Element elmnt) {
        String type = getAttribute(elmnt, "type");
        if (REGEX.equals(type)) {
            return new RegexModificatorFactory().createAdv(elmnt);
        }
        return null;
    }
}
