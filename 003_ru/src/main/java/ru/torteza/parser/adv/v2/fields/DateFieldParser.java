/*
 * Builds one date field. prefillField sets the shared attributes, and the parser then adds the
 * format, format title, required flag and a date range built from from, to and default, all read
 * through that format.
 */
package ru.torteza.parser.adv.v2.fields;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;

@FieldComponent(name = "date-field")
public final class DateFieldParser extends FieldParser {
    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        DateField df = new DateField();
        prefillField(df, field);

        String from = getAttribute(field, "from");
        String to = getAttribute(field, "to");
        String d = getAttribute(field, "default");
        String format = getAttribute(field, "format");
        String required = getAttribute(field, "required");

        df.setFormat(format);
        df.setFormatTitle(getAttribute(field, "format-title"));
        // The field is required unless the attribute is present and not exactly "true"; "TRUE"
        // therefore gives false.
        df.setRequired(required == null || "true".equals(required));

        try {
            df.setDateRange(createDateRange(from, to, d, format));
        } catch (java.text.ParseException ex) {
            throw new ParseException("Error on parsing value", ex);
        }

        return Collections.singletonList(df);
    }
}
