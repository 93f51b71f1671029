/*
 * Builds one NumericField from a numeric-field element. The validator comes from one of two
 * sources: any of three change-sum flags gives an external validator, with the first two also
 * fixing the field id, and otherwise the min and max attributes become a single range for a
 * NumericRangeValidator. The rest of the field gets its default and example texts, flags, a
 * digital keyboard and an updown step, and is returned as a one-element list.
 */
package ru.torteza.parser.uni.v2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericExternalValidator;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.FormFieldAnnotation;
import ru.torteza.parser.ParseException;

@FormFieldAnnotation(name = "numeric-field")
class NumericFieldParser extends FormFieldParser {

    public NumericFieldParser() {
    }

    @Override
    public List<? extends IdentityField> parse(
            FormParserContext parserContext, Element element) 
            throws ParseException {
        NumericRangeValidator numericRangeValidator = null;
        NumericField nf = new NumericField();
        prefillField(nf, element);

        // The flags are checked in this order, so when several are true only the first one counts;
        // change-sumexchange leaves the id unchanged.
        if (getBooleanValue(element, "change-sumdonate")) {
            nf.setId("#sum-donate");
            nf.setValidator(new NumericExternalValidator());
        } else if (getBooleanValue(element, "change-sumpurchase")) {
            nf.setId("#sum");
            nf.setValidator(new NumericExternalValidator());
        } else if (getBooleanValue(element, "change-sumexchange")) {
            nf.setValidator(new NumericExternalValidator());
        } else {
            List<Range> ranges = new LinkedList<Range>();
            // Both bounds are needed in this branch: a missing or non-numeric bound makes
            // Float.valueOf throw instead of raising a ParseException.
            String min = getAttribute(element, "min");
            String max = getAttribute(element, "max");
            ranges.add(new Range(
                    Float.valueOf(min),
                    Float.valueOf(max)));
            numericRangeValidator = new NumericRangeValidator(ranges);
        }
        // Stays null for all three change-sum branches, which set their own validator above.
        if (numericRangeValidator != null) {
            nf.setValidator(numericRangeValidator);
        }

        nf.setDefaultValue(getAttribute(element, "default"));
        nf.setExampleValue(getAttribute(element, "example"));
        // Unit and decimal counts are fixed for every numeric field and are not read from
        // attributes.
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setModificator(new VoidModificator());
        nf.setFilter(new VoidFilter());
        nf.setFlags(getFlags(element));
        boolean allowDecimal = getBooleanValue(element, "allow-decimal");
        // Only with allow-decimal does the keyboard get '.' as its extra character; otherwise it
        // gets null.
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, allowDecimal ? '.' : null));
        String ud = getAttribute(element, "updown");
        // A null updown gives 0; any other value must parse as a double or parseDouble throws.
        nf.setUpdown(ud != null ? Double.parseDouble(ud) : 0d);
        return Collections.singletonList(nf);
    }

	private boolean getBooleanValue(Element el, String name) {
		// Anything other than the exact text "true", including "TRUE", reads as false.
		return "true".equals(getAttribute(el, name));
	}
}
