/*
 * Builds a per-position character filter from the child elements of a filter element; both factory
 * methods share the same parsing.
 */
package ru.torteza.parser.factory.filter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.CharPermissionFilter;
import ru.torteza.input.model.field.text.Filter;

public class CharPermissionFilterFactory implements ConcreteFilterFactory {
    private static final String ALLOW = "allow";

    @Override
    public Filter createUni(Element element) {
        return filter(element);
    }

    @Override
    public Filter createAdv(Element element) {
        return filter(element);
    }

    /**
     * Each child element gives a rule keyed by its pos attribute, and text nodes are skipped. An
     * allow tag gets type 1 and any other tag type 0, with value holding the characters. A
     * repeated pos replaces the earlier rule, and a missing or non-numeric pos makes parseInt
     * throw.
     */
    public Filter filter(Element element) {
        Map<Integer, CharPermissionFilter.Rule> map = new HashMap<Integer, CharPermissionFilter.Rule>();
        NodeList ruleNodes = element.getChildNodes();
        for (int i = 0; i < ruleNodes.getLength(); i++) {
            Node item = ruleNodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element ruleEl = (Element) item;
                String posAttr = ruleEl.getAttribute("pos");
                String valueAttr = ruleEl.getAttribute("value");
                int type = ALLOW.equals(ruleEl.getTagName()) ? 1 : 0;
                map.put(Integer.parseInt(posAttr), new CharPermissionFilter.Rule(type, valueAttr));
            }

        }
        return new CharPermissionFilter(map);
    }

}
