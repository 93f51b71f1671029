/*
 * Builds a RegexValidator from rule and block elements, each adding its regex attribute to the
 * rule list or the block list. The uni form reads them directly under the element; the adv form
 * reads them under the first descendant named rules.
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
    public Validator createUni(Element element) {
        List<String> rl = new LinkedList<String>(),
                     bl = new LinkedList<String>();
        Element e;
        NodeList nl = element.getChildNodes();
        Node n;
        for(int i=0; i< nl.getLength(); i++){
           n = nl.item(i);
           // Text and comment nodes are skipped, and element children other than rule or block are
           // ignored.
           if (n.getNodeType() == Node.ELEMENT_NODE) {
             if ("rule".equals(n.getNodeName())) {
                e = getElement(nl,i);
                rl.add(e.getAttribute("regex"));
             } else if ("block".equals(n.getNodeName())) {
                e = getElement(nl,i);
                bl.add(e.getAttribute("regex"));
             }
           }
        }
        // An empty block list is passed as null, while the rule list is passed even when empty.
        return new RegexValidator(rl, bl.isEmpty()?null:bl);
    }


    @Override
    public Validator createAdv(Element element) {
        Element rules, e;
        List<String> rl = new LinkedList<String>(),
                     bl = new LinkedList<String>();
        // A rules element must exist below the element, since getElement returns null when none is
        // found.
        NodeList nl = (rules = this.getElement(element,"rules")).getChildNodes();
        Node n;
        for(int i=0; i<nl.getLength(); i++){
           n = nl.item(i);
           if (n.getNodeType() == Node.ELEMENT_NODE) {
             if ("rule".equals(n.getNodeName())) {
                e = getElement(nl,i);
                rl.add(e.getAttribute("regex"));
             } else if ("block".equals(n.getNodeName())) {
                e = getElement(nl,i);
                bl.add(e.getAttribute("regex"));
             }
           }
        }
        return new RegexValidator(rl, bl.isEmpty()?null:bl);
    }

}
