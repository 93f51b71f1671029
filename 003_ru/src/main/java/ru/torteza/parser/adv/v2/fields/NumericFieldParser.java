/*
 * Builds one numeric field. prefillField sets the shared attributes, and the format attribute
 * fixes the digit counts and the keyboard. A required verify child selects either an external
 * validator or range checks, and filter and modificator are always the void variants.
 */
package ru.torteza.parser.adv.v2.fields;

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
import ru.torteza.parser.FieldComponent;
import ru.torteza.parser.ParseException;

@FieldComponent(name = "numeric-field")
public final class NumericFieldParser extends FieldParser {
    @Override
    public final List<? extends IdentityField> parse(Element field) throws ParseException {
        NumericField nf = new NumericField();
        prefillField(nf, field);
        nf.setFlags(getFlags(field));
        nf.setDefaultValue(getAttribute(field, "default"));
        nf.setExampleValue(getAttribute(field, "example"));
        nf.setErrorMessage(getErrorMessage(field));
        nf.setReadOnly(Boolean.parseBoolean(getAttribute(field, "read-only")));   
        nf.setExist(isExist(field));
        nf.setFilter(new VoidFilter());

        String[] tmp;
        // format is required; without it parsing throws with the given message.
        String format = getNotNullAttribute(field, "format", "Numeric field. 'format' not found ");
        // split drops trailing empty parts: "10.2" gives 10 units and 2 decimals, "10" and "10."
        // give 0 decimals, and "1.2.3" throws.
        if ((tmp = format.split("\\.")).length > 2) {
            throw new ParseException("Invalid format");
        }

        nf.setUnitCount(Integer.parseInt(tmp[0]));
        nf.setDecimalCount(Integer.parseInt(tmp.length > 1 ? tmp[1] : "0"));

        nf.setModificator(new VoidModificator());
        // '.' is passed to the keyboard only when decimals are allowed, as with "10.2"; with "10"
        // it gets null.
        nf.setKeyboard(new Keyboard(KeyboardType.Digital,
                nf.getDecimalCount() > 0 ? Character.valueOf('.') : null));

        String ud = getAttribute(field, "updown");
        // An absent updown stores 0.
        double udv = 0;
        if (ud != null) {
            udv = Double.parseDouble(ud);
        }
        nf.setUpdown(udv);

        Element verify = getNotNullElement(field,"verify", "Verify not found");
        String verefyType = getAttribute(verify, "type");
        // "sumpurchase" picks the external validator and ignores any range children; any other
        // type, including none, builds range checks.
        if ("sumpurchase".equals(verefyType)) {
            nf.setValidator(new NumericExternalValidator());
        } else {
            List<Range> ranges = parseRanges(getElements(verify, "range"));
            nf.setValidator(new NumericRangeValidator(ranges));
        }
        return Collections.singletonList(nf);
    }

    /**
     * Turns each range child, in document order, into a Range. begin must be strictly less than
     * end, so begin 5 with end 5 throws. Non-numeric bounds are rewrapped as ParseException
     * quoting the element's text.
     */
    private static List<Range> parseRanges(List<Element> rangeList) throws ParseException {
        List<Range> ranges = new LinkedList<Range>();
        // An empty list of children gives an empty list of ranges.
        for (Element rule : rangeList) {
            try {
                float begin = Float.parseFloat(getAttribute(rule, "begin"));
                float end = Float.parseFloat(getAttribute(rule, "end"));
                if (begin >= end) {
                    throw new ParseException(new StringBuilder("Invalid range: {begin=")
                            .append(begin).append(", end=").append(end).append('}').toString());
                }
                ranges.add(new Range(begin, end));

            } catch (NumberFormatException ex) {
                throw new ParseException(new StringBuilder("Invalide range: ")
                        .append(rule.getTextContent()).toString(), ex);
            }
        }
        return ranges;
    }
}
