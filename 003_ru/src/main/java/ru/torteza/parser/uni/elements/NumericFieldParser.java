/*
 * Turns a numeric-field element into one NumericField whose validator depends on which change-sum
 * attribute is "true": the donate, purchase and exchange cases use an external validator, and
 * otherwise a min/max range check is used. The result is a singleton list, from which
 * DigitalScreenParser takes the only element.
 */
package ru.torteza.parser.uni.elements;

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
import ru.torteza.input.model.field.text.Validator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.ValueTag;

@ValueTag(name = "numeric-field")
final class NumericFieldParser extends FieldParser {

    @Override
    public final List<? extends IdentityField> parse(ParserContext ctx, Element el) throws ParseException {

        NumericField nf = new NumericField();
        prefillField(nf, el);

        Validator val;
        // Checked in order, so if several are true, donate wins over purchase and purchase over
        // exchange; donate and purchase also replace the id that prefillField set with
        // "#sum-donate" or "#sum".
        if (isTrue(el, "change-sumdonate")) {
            nf.setId("#sum-donate");
            val = new NumericExternalValidator();
        } else if (isTrue(el, "change-sumpurchase")) {
            nf.setId("#sum");
            val = new NumericExternalValidator();
        } else if (isTrue(el, "change-sumexchange")) {
            val = new NumericExternalValidator();
        } else {
            List<Range> ranges = new LinkedList<Range>();
            String min = getAttribute(el, "min");
            String max = getAttribute(el, "max");
            // Both min and max must be present and numeric, or Float.valueOf throws; min "10" and
            // max "500" give a single range from 10 to 500.
            ranges.add(new Range(Float.valueOf(min), Float.valueOf(max)));
            val = new NumericRangeValidator(ranges);
        }
        nf.setValidator(val);
        nf.setDefaultValue(getAttribute(el, "default"));
        nf.setExampleValue(getAttribute(el, "example"));
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setModificator(new VoidModificator());
        nf.setFilter(new VoidFilter());
        nf.setFlags(getFlags(el));

        final boolean allowDecimal = isTrue(el, "allow-decimal");
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, allowDecimal ? '.' : null));

        String ud = getAttribute(el, "updown");
        nf.setUpdown(ud != null ? Double.parseDouble(ud) : 0);

        return Collections.singletonList(nf);
    }

    /**
     * Case-sensitive: "TRUE" or "yes" count as false, unlike the Boolean.parseBoolean that
     * FormParser uses.
     */
    private static boolean isTrue(Element el, String attr) {
        return "true".equals(getAttribute(el, attr));
    }

}
