/*
 * Builds an AndValidator from the child elements of a validator element and hands each one back to
 * ValidatorDispatcher, so children can be composites themselves. The uni form collects verify
 * children and the adv form collects validator children; other children are ignored.
 */
package ru.torteza.parser.factory.validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.AndValidator;
import ru.torteza.input.model.field.text.Validator;

class AndFactory extends BaseConcreteFactory { 
    
    @Override
    public Validator createUni(Element element)throws ValidatorCreatingException {
        NodeList nl;
        Element el;
        Node item;
        // Only an element with no child nodes at all is rejected. Whitespace text counts as a
        // child, so an element without matching children passes and yields an AndValidator over an
        // empty array.
        if ((nl = element.getChildNodes()).getLength() == 0){
            throw new ValidatorCreatingException("There are no child validators");
        }
        List<Validator> vals = new ArrayList<>();
        for(int i=0; i< nl.getLength(); i++){
            if ( (item = nl.item(i)).getNodeType() == Node.ELEMENT_NODE && "verify".equals(item.getNodeName())) {
                el = (Element)item;
                // A failing child propagates its ValidatorCreatingException and aborts the whole
                // composite.
                vals.add(ValidatorDispatcher.createUniValidator(el));
            }
        }
        return new AndValidator(vals.toArray(new Validator[0]));
    }
    
    @Override
    public Validator createAdv(Element element)throws ValidatorCreatingException {
        NodeList nl;
        Element el;
        Node item;
        if ((nl = element.getChildNodes()).getLength() == 0){
            throw new ValidatorCreatingException("There are no child validators");
        }
        List<Validator> vals = new ArrayList<>();
        for(int i=0; i< nl.getLength(); i++){
            if ( (item = nl.item(i)).getNodeType() == Node.ELEMENT_NODE && "validator".equals(item.getNodeName())) {
                el = (Element)item;
                vals.add(ValidatorDispatcher.createAdvValidator(el));
            }
        }
        return new AndValidator(vals.toArray(new Validator[0]));
    }    
    
}
