/*
 * Parses a placeholder field into a one-element list holding only its id and width.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.parser.FieldAnnotation;

@FieldAnnotation(name = "placeholder")
public class Placeholder extends FieldParser {
    @Override
    public List<? extends IdentityField> parse(Element element) {
        ru.torteza.input.model.field.Placeholder placeholder = new ru.torteza.input.model.field.Placeholder();
        // Unlike prefillField, this reads the id directly, so the id is neither required nor
        // checked to start with a letter.
        placeholder.setId(getAttribute(element, "id"));
        placeholder.setWidth(this.getWidth(element));
        return Collections.singletonList(placeholder);
    }
}
