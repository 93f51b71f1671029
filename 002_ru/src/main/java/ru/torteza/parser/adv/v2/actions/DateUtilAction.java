/*
 * Builds a DateUtil action from a date-util element. Four string attributes are mandatory, and
 * each one fails parsing with its own message when missing. The field and amount attributes must
 * parse as integers.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.DateUtil;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "date-util")
public class DateUtilAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) throws ParseException {
        String srcKey = getNotNullAttribute(element, "src-key", "'date-util' does not contain 'src-key'");
        String targetKey = getNotNullAttribute(element, "target-key", "'date-util' does not contain 'target-key'");
        String inputFormat = getNotNullAttribute(element, "input-format", "'date-util' does not contain 'input-format'");
        String outputFormat = getNotNullAttribute(element, "output-format", "'date-util' does not contain 'output-format'");
        // field and amount have no default, so an absent or non-numeric value stops parsing
        // through getIntValue.
        int field = getIntValue(element, "field");
        int amount = getIntValue(element, "amount");
        return new DateUtil(srcKey, targetKey, inputFormat, outputFormat, field, amount);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text such as "7d".
     * Both a missing and a malformed attribute are therefore rewrapped as a ParseException naming
     * the attribute, e.g. "Attribute amount can not be converted to a number".
     */
    private int getIntValue(Element el, String name) throws ParseException {
        try {
            return Integer.parseInt(getAttribute(el, name));
        } catch (NumberFormatException ex) {
            throw new ParseException("Attribute " + name + " can not be converted to a number", ex);
        }
    }
}
