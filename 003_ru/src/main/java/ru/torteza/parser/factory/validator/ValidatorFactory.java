/*
 * Builds a Validator from an element in two forms, uni and adv, which composite factories read
 * from different child tags.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Validator;

public interface ValidatorFactory {

    Validator createUni(Element element)throws ValidatorCreatingException;
    Validator createAdv(Element element)throws ValidatorCreatingException;

}
