/*
 * Turns a placeholder element into a single Placeholder field whose id is the name attribute and
 * whose width comes from getWidth, returned as a one-element list.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.Placeholder;
import ru.torteza.parser.ValueTag;

@ValueTag(name = "placeholder")
final class PlaceholderFieldParser extends FieldParser {

    @Override
    public final List<? extends IdentityField> parse(ParserContext ctx, Element el) {
        Placeholder ph = new Placeholder();
        ph.setId(getAttribute(el, "name"));
        ph.setWidth(getWidth(el));
        return Collections.singletonList(ph);
    }
}
