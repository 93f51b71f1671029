/*
 * Builds a placeholder field that holds only an id and a width; unlike the other parsers it skips
 * getId, so the id is neither required nor checked.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.Placeholder;
import ru.torteza.parser.FieldComponent;

@FieldComponent(name = "placeholder")
public final class PlaceholderParser extends FieldParser {
    @Override
    public final List<? extends IdentityField> parse(Element element) {
        IdentityField ph = new Placeholder();
        ph.setId(getAttribute(element,"id"));
        ph.setWidth(getWidth(element));
        return Collections.singletonList(ph);
    }
    
}
