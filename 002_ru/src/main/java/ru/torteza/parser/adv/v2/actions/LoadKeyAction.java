/*
 * Maps a load element to a LoadKey action that carries key, source, title, flags and two title
 * ids.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.LoadKey;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "load")
public class LoadKeyAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) {
        String key = getAttribute(element, "key");
        String from = getAttribute(element, "from");
        String title = getAttribute(element, "title");
        String titleId = getAttribute(element, "value-title-id");
        String keyId = getAttribute(element, "key-title-id");

        final Integer flags = getFlags(element);

        // The constructor order differs from the reading order: from comes before key, and
        // value-title-id comes before key-title-id. Swapping arguments would mix them up without
        // any error.
        return new LoadKey(from, key, title, flags, titleId, keyId);
    }
}
