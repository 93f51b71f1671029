/*
 * Builds one DateField from a date-field element, with its allowed range computed from the from,
 * to and default attributes in the given format.
 */
package ru.torteza.parser.uni.elements;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.date.DateField;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;

@ValueTag(name = "date-field")
public final class DateFieldParser extends FieldParser {

	@Override
	public final List<? extends IdentityField> parse(ParserContext context, Element element) throws ParseException {
		DateField df = new DateField();
		prefillField(df, element);
		String from = getAttribute(element, "from");
		String to = getAttribute(element, "to");
		String defaultValue = getAttribute(element, "default");
		String format = getAttribute(element, "format");
		String required = getAttribute(element, "required");
		df.setFormat(format);
		df.setFormatTitle(getAttribute(element, "format-title"));
		df.setFlags(getFlags(element));
		// Required when the attribute is absent or exactly "true"; unlike checkbox-field the match
		// is case-sensitive.
		df.setRequired(required == null || "true".equals(required));
		try {
			// Both the java.text parse failure and any other exception from building the range are
			// rewrapped as the parser's own ParseException.
			df.setDateRange(createDateRange(from, to, defaultValue, format));
		} catch (java.text.ParseException ex) {
			throw new ParseException("Error on parsing value", ex);
		} catch (Exception ex) {
			throw new ParseException(ex);
		}
		return Collections.singletonList(df);
	}

}
