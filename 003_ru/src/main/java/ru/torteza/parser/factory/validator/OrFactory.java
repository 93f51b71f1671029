/*
 * Builds an OrValidator from child validators in the same way AndFactory builds its conjunction.
 * The uni form takes verify children, the adv form takes validator children, and each child is
 * built through ValidatorDispatcher, so nesting works.
 */
package ru.torteza.parser.factory.validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.torteza.input.model.field.text.OrValidator;
import ru.torteza.input.model.field.text.Validator;

class OrFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element element) throws ValidatorCreatingException {
        List<Element> validatorlList = getValidatorlList(element,"verify");
        List<Validator> vals = new ArrayList<Validator>();
        for (Element el : validatorlList) {
            vals.add(ValidatorDispatcher.createUniValidator(el));
        }
        return new OrValidator(vals.toArray(new Validator[vals.size()]));
    }

    @Override
    public Validator createAdv(Element element) throws ValidatorCreatingException{
        List<Element> validatorlList = getValidatorlList(element,"validator");
        List<Validator> vals = new ArrayList<Validator>();
        for (Element el : validatorlList) {
            vals.add(ValidatorDispatcher.createAdvValidator(el));
        }
        return new OrValidator(vals.toArray(new Validator[vals.size()]));
    }

    /**
     * Throws only when the element has no child nodes at all; an element holding only text nodes
     * passes and returns an empty list, which gives an OrValidator over zero validators. Example:
     * an or element with one verify child and one comment returns a one-element list.
     */
    private List<Element> getValidatorlList(Element element, String tagName) throws ValidatorCreatingException{
        NodeList nl;
        Node item;
        if ((nl = element.getChildNodes()).getLength() == 0){
           throw new ValidatorCreatingException("There are no child validators");
            
        }      
        List<Element>  elements = new ArrayList<Element>();
        for(int i=0; i< nl.getLength(); i++){
            if ( (item = nl.item(i)).getNodeType() == Node.ELEMENT_NODE && tagName.equals(item.getNodeName())) {
                elements.add((Element)item);
            }
        }
        return elements;
    }

}
