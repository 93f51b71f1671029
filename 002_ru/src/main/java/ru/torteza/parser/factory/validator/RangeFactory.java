/*
 * Turns the range elements under a validator element into a list of numeric intervals and wraps
 * them in a NumericRangeValidator, for the advanced format.
 */
package ru.torteza.parser.factory.validator;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.Validator;

class RangeFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element el) throws ValidatorCreatingException {
        throw new ValidatorCreatingException("Not supported yet.");
    }

    @Override
    public Validator createAdv(Element el) {
        // getElementsByTagName matches range elements at any depth below el, not only direct
        // children, and returns them in document order.
        NodeList nl = el.getElementsByTagName("range");
        List<Range> ranges = new LinkedList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element el2 = (Element) nl.item(i);
            // DOM getAttribute returns an empty string for a missing begin or end, so parseFloat
            // throws NumberFormatException; begin="1.5" end="10" gives Range(1.5, 10.0).
            ranges.add(new Range(Float.parseFloat(el2.getAttribute("begin")),
                                 Float.parseFloat(el2.getAttribute("end")))
            );
        }
        return new NumericRangeValidator(ranges);
    }
}
