/*
 * Builds a Gin2sValidator for the advanced format, taking its mask from a rule element found under
 * the given validator element.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Gin2sValidator;
import ru.torteza.input.model.field.text.Validator;

public class Gin2sFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element el) throws ValidatorCreatingException {
        return null;
    }

    @Override
    public Validator createAdv(Element el) throws ValidatorCreatingException {
        // The rule element must resolve here, and its mask attribute is handed to the validator
        // unparsed.
        Element rule = getElement(el, "rule");
        return new Gin2sValidator(rule.getAttribute("mask"));
    }
}
