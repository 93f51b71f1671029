package ru.torteza.parser.uni.v2;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.Placeholder;
import ru.torteza.parser.FormFieldAnnotation;

/**
 * Turns a placeholder element into one field that only carries an id and a width.
 */
@FormFieldAnnotation(name = "placeholder")
class PlaceholderParser extends FormFieldParser {

    @Override
    public List<? extends IdentityField> parse(FormParserContext parserContext, Element element) {
        Placeholder ph = new Placeholder();        
        // The id comes from the "name" attribute, as for the other fields of a form.
        ph.setId(getAttribute(element, "name"));
        ph.setWidth(getWidth(element));
        return Collections.singletonList(ph);
    }
}
