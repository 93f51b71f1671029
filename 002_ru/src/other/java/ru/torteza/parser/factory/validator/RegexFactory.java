/*
 * Builds a RegexValidator from rule and block children, each contributing its regex attribute.
 * Rules go to the first list and blocks to the second, which is passed as null when there is no
 * block. The advanced format first descends into a rules child.
 */
package ru.torteza.parser.factory.validator;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.Validator;

class RegexFactory extends BaseConcreteFactory {
    @Override
    public Validator createUni(Element el) {
        List<String> rl = new LinkedList<>();
        List<String> bl = new LinkedList<>();
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // Only element nodes count, so whitespace and comments between rules are ignored, and
            // elements with other tag names are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if ("rule".equals(n.getNodeName())) {
                    rl.add(getElement(nl, i).getAttribute("regex"));
                } else if ("block".equals(n.getNodeName())) {
                    bl.add(getElement(nl, i).getAttribute("regex"));
                }
            }
        }
        // For example, two rule children and no block give a list of two patterns and a null block
        // list.
        return new RegexValidator(rl, bl.isEmpty() ? null : bl);
    }

    @Override
    public Validator createAdv(Element el) {
        List<String> rl = new LinkedList<>();
        List<String> bl = new LinkedList<>();
        el = getElement(el, "rules");
        NodeList nl = el.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if ("rule".equals(n.getNodeName())) {
                    rl.add(getElement(nl, i).getAttribute("regex"));
                } else if ("block".equals(n.getNodeName())) {
                    bl.add(getElement(nl, i).getAttribute("regex"));
                }
            }
        }
        return new RegexValidator(rl, bl.isEmpty() ? null : bl);
    }
}
