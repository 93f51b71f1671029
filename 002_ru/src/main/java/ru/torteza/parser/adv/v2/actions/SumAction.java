/*
 * Builds a Sum action from a sum element by copying the key, result-key, input-data and filter
 * attributes through setters; each attribute is optional here and the filter text is not
 * interpreted.
 */
package ru.torteza.parser.adv.v2.actions;

import org.w3c.dom.Element;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.Sum;
import ru.torteza.parser.ActionAnnotation;
import ru.torteza.parser.adv.v2.ParserContext;

@ActionAnnotation(name = "sum")
public class SumAction extends ParseAction {

    @Override
    public ActionElement parse(Element element, ParserContext context) {
        Sum sum = new Sum();
        sum.setKey(getAttribute(element, "key"));
        sum.setResultKey(getAttribute(element, "result-key"));
        sum.setInputData(getAttribute(element, "input-data"));
        sum.setFilter(getAttribute(element, "filter"));
        return sum;
    }
}
