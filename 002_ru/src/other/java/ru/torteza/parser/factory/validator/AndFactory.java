/*
 * Builds an AndValidator from child validator elements, creating each child recursively through
 * ValidatorFactory. The universal format takes verify children and the advanced format takes
 * validator children; all other nodes are skipped.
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
    public Validator createUni(Element el) throws ValidatorCreatingException {
        NodeList nl = el.getChildNodes();
        // getChildNodes also counts text nodes, so this rejects only a fully empty element; an
        // element holding just whitespace passes and yields an AndValidator with no children.
        if (nl.getLength() == 0) {
            throw new ValidatorCreatingException("There are no child validators");
        }
        List<Validator> vals = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE
                    && "verify".equals(item.getNodeName())) {
                Element el2 = (Element) item;
                // The recursion allows nesting, such as an and inside an and, and a child that
                // fails propagates its ValidatorCreatingException and aborts the whole build.
                vals.add(
                        ValidatorFactory.createUni(el2));
            }
        }
        return new AndValidator(vals.toArray(new Validator[0]));
    }

    @Override
    public Validator createAdv(Element el) throws ValidatorCreatingException {
        NodeList nl = el.getChildNodes();
        if (nl.getLength() == 0) {
            throw new ValidatorCreatingException("There are no child validators");
        }
        List<Validator> vals = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE
                    && "validator".equals(item.getNodeName())) {
                Element el2 = (Element) item;
                vals.add(
                        ValidatorFactory.createAdv(el2));
            }
        }
        return new AndValidator(vals.toArray(new Validator[0]));
    }
}
