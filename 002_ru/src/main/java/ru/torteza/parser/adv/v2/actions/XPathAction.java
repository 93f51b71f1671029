/*
 * Builds an XPath action from an element's path attribute and two maps keyed by expression. One
 * map takes each select element to its list of items, and the other takes each select-nodes
 * element to its single item. Each entry is validated before it is stored, and the first failure
 * aborts the whole parse with a ParseException.
 */
package ru.torteza.parser.adv.v2.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.simple.XPath;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.v2.ParserContext;

public class XPathAction extends ParseAction {
    @Override
    public ActionElement parse(Element element, ParserContext context) throws ParseException {
        String path = element.getAttribute("path");

        Map<String, List<InputElement>> single = new HashMap<String, List<InputElement>>();
        // getElementsByTagName matches descendants at any depth, not only direct children. A
        // repeated expression replaces the earlier entry in the map.
        NodeList nl = element.getElementsByTagName("select");
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);
            String exp = el.getAttribute("expression");
            List<InputElement> ies = parseInputElements(el, "item");

            if (ies.isEmpty()) throw new ParseException("Element 'select-nodes' must contain one or more items");

            if (exp == null || exp.isEmpty()) throw new ParseException("Expression is not set");

            single.put(exp, ies);
        }

        Map<String, InputElement> nodeset = new HashMap<String, InputElement>();

        nl = element.getElementsByTagName("select-nodes");
        for (int j = 0; j < nl.getLength(); j++) {
            Element el = (Element) nl.item(j);
            String exp = el.getAttribute("expression");
            List<InputElement> ies = parseInputElements(el, "item");

            // Here exactly one item is required, so zero items and two items both fail.
            if (ies.size() != 1) throw new ParseException("Element 'select-nodes' must contain one item");

            if (exp == null || exp.isEmpty()) throw new ParseException("Expression is not set");

            nodeset.put(exp, ies.get(0));
        }
        return new XPath(path, single, nodeset);
    }
}
