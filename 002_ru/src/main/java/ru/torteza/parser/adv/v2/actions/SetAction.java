/*
 * Builds a Set action from a set element by filling one InputElement. The titles fall back to the
 * raw key and value, and the value passes a length check for the keys id1 and id2. original-value
 * falls back to the checked value, and the check reads parser-wide flags from ScenarioParserW3C.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.simple.Set;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ParserParams;
import ru.torteza.parser.adv.v2.ParserContext;
import ru.torteza.parser.adv.v2.ScenarioParserW3C;

@ActionAnnotation(name = "set")
public class SetAction extends ParseAction {

    @Override
    public Set parse(Element element, ParserContext context) throws ParseException {
        InputElement ie = new InputElement();
        String key = getAttribute(element, "key");
        String keyTitle = getAttribute(element, "key-title");
        ie.setKey(key);
        // Without key-title, the key itself is used as its title.
        if (keyTitle != null) {
            ie.setKeyTitle(keyTitle);
        } else {
            ie.setKeyTitle(key);
        }
        String value = getAttribute(element, "value");
        String valueTitle = getAttribute(element, "value-title");
        // Both calls run, but only the one whose name equals the key can change or reject the
        // value; for any other key the value passes through unchanged.
        value = checkValue("id1", key, value);
        value = checkValue("id2", key, value);
        ie.setValue(value);

        // The title fallback uses the checked value, so a truncated id also gets a truncated
        // title, while an explicit value-title is never shortened.
        if (valueTitle != null) {
            ie.setValueTitle(valueTitle);
        } else {
            ie.setValueTitle(value);
        }
        String ov = getAttribute(element, "original-value");
        // An empty original-value counts as absent. This differs from key-title and value-title,
        // where only null triggers the fallback.
        if (ov == null || ov.isEmpty()) {
            ov = value;
        }
        ie.setOriginalValue(ov);
        ie.setKeyTitleId(getAttribute(element, "key-title-id"));
        ie.setValueTitleId(getAttribute(element, "value-title-id"));
        ie.setFlags(getFlags(element));
        return new Set(ie);
    }

    // Values of 'id1'/'id2' longer than 40 symbols are either rejected or truncated, depending on parser flags
    private String checkValue(String name, String key, String value) throws ParseException {
        // The flags are read from static parser state on every call rather than from the
        // ParserContext.
        int params = ScenarioParserW3C.getParams();
        if (name.equals(key)) {
            // For id1 or id2, a null or empty value always fails, whatever the flags.
            if (value == null || value.isEmpty()) {
                throw new ParseException("Action 'set'. Value '" + name + "' is empty");
            } else if (value.length() > 40) {
                // id1 checks flag 64 and id2 checks flag 128. For example, a 45-character id1
                // value is cut to its first 40 characters when flag 64 is clear, and parsing fails
                // when it is set.
                if (ParserParams.hasFlag(params, "id1".equals(name) ? 64 : 128)) {
                    throw new ParseException("Value '" + name + "' > 40 symbols");
                } else {
                    return value.substring(0, 40);
                }
            }
        }
        return value;
    }
}
