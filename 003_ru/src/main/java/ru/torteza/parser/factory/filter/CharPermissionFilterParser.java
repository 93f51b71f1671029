/*
 * Builds a CharPermissionFilter from the element children of a filter element, with each child
 * giving one rule keyed by its pos attribute; parseFilter and parseFilterAlt return the same
 * result.
 */
package ru.torteza.parser.factory.filter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.CharPermissionFilter;
import ru.torteza.input.model.field.text.Filter;

public final class CharPermissionFilterParser implements FilterParser {

	private static final String ALLOW_TAG = "allow";

	@Override
	public final Filter parseFilter(final Element element) {
		return buildCharPermissionFilter(element);
	}

	@Override
	public final Filter parseFilterAlt(final Element element) {
	    return buildCharPermissionFilter(element);
	}


    public static Filter buildCharPermissionFilter(final Element element) {
        Map<Integer, CharPermissionFilter.Rule> rules = new HashMap<Integer, CharPermissionFilter.Rule>();
        NodeList rulesNodes = element.getChildNodes();
        for (int i = 0; i < rulesNodes.getLength(); i++) {
        	Node node = rulesNodes.item(i);
        	// Text and comment nodes between the tags are skipped, so only element children become
        	// rules.
        	if (node.getNodeType() == Node.ELEMENT_NODE) {
        		Element elem = (Element) node;
        		String pos = elem.getAttribute("pos");
        		String value = elem.getAttribute("value");
        		// 1 - разрешающее правило, 0 - запрещающее
        		int permission = ALLOW_TAG.equals(elem.getTagName()) ? 1 : 0;
        		// Rules share one map keyed by position, so two children with pos="2" leave only
        		// the later one. A pos that is not an integer makes parseInt throw
        		// NumberFormatException. Any tag name other than exactly "allow" becomes a denying
        		// rule.
        		rules.put(Integer.parseInt(pos), new CharPermissionFilter.Rule(permission, value));        		
        	}
        }
        return new CharPermissionFilter(rules);
    }

	
}
