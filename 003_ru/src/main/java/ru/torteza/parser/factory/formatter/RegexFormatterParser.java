/*
 * Builds a RegexFormatter from a format element: a one-character padding, a default mask, a
 * by-step flag, and a map from each rule's regex to its value. parseFormatter reads the mask, flag
 * and rules from the element itself. parseFormatterAlt reads them from its nested rules element
 * and takes only the padding from the outer element.
 */
package ru.torteza.parser.factory.formatter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

final class RegexFormatterParser extends ElementParser implements FormatterParser {


    /**Разобрать форматтер, используя шаблон
     * @param element элемент фильтра
     * @return форматтер
     * @throws ParseException 
     */
    @Override
    public final Formatter parseFormatter(final Element element) throws ParseException {
        String padding = getAttribute(element, "padding");
        // Padding is checked before anything is built, so "0" passes and "00" throws
        // ParseException. When there is no padding, the formatter's own setting stays untouched.
        if (padding != null && padding.length() != 1) {
            throw new ParseException("Padding must consist of 1 character");
        }
        Map<String, String> masks = new HashMap<String, String>();
        RegexFormatter formatter = new RegexFormatter();
        formatter.setDefaultMask(getAttribute(element, "default"));
        if (padding != null) {
            formatter.setPadding(padding.charAt(0));            
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // gives false.
        formatter.setByStep(Boolean.valueOf(getAttribute(element, "by-step")));
        for (Element rule : getElements(element, "rule")) {
            // Rules go into a HashMap keyed by regex, so a repeated regex keeps only its last
            // value, and the map does not keep document order.
            masks.put(getAttribute(rule, "regex"), getAttribute(rule, "value"));
        }
        formatter.setMasks(masks);
        return formatter;
    }
    

    /**Разобрать форматтер, используя шаблон
     * @param element элемент фильтра
     * @return форматтер
     * @throws ParseException 
     */
    @Override
    public final Formatter parseFormatterAlt(final Element element) throws ParseException {
        String padding = getAttribute(element, "padding");
        if (padding != null && padding.length() != 1) {
            throw new ParseException("Padding must consist of 1 character");
        }
        Map<String, String> masks = new HashMap<String, String>();
        RegexFormatter formatter = new RegexFormatter();
        if (padding != null) {
            formatter.setPadding(padding.charAt(0));            
        }
        // The default-mask, by-step and rule lookups below all use this rules element instead of
        // the outer one.
        Element rules = getElement(element, "rules");

        formatter.setDefaultMask(getAttribute(rules, "default"));
        formatter.setByStep(Boolean.valueOf(getAttribute(rules, "by-step")));
        for (Element rule : getElements(rules, "rule")) {
            masks.put(getAttribute(rule, "regex"), getAttribute(rule, "value"));
        }
        formatter.setMasks(masks);
        return formatter;
    }
    
}
