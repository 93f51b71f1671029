package ru.torteza.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM lookups of the scenario and form parsers. Only direct children are searched.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The first direct child element with the name, or null.
     */
    public static Element getChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The direct child elements with the name, in document order; empty when there are none.
     */
    public static List<Element> getChildren(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Element child : getChildElements(parent)) {
            if (name.equals(child.getNodeName())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * All direct child elements, in document order.
     */
    public static List<Element> getChildElements(Element parent) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The attribute's value, or null when the element does not have it (DOM itself gives an
     * empty string then).
     */
    public static String getAttribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }
}
