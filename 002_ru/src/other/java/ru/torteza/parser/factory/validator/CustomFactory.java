/*
 * Loads a validator factory named by the element's name attribute and delegates creation to it;
 * any exception, including a missing name, makes it return a NegationValidator instead.
 */
package ru.torteza.parser.factory.validator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.NegationValidator;
import ru.torteza.input.model.field.text.Validator;

class CustomFactory extends BaseConcreteFactory {

    @Override
    public Validator createUni(Element element) {
        ConcreteFactory cf = null;
        try {
            // Loads ru.torteza.validators.<name>.Factory by name. For example, name "abc" loads
            // ru.torteza.validators.abc.Factory.
            cf = (ConcreteFactory) Class.forName("ru.torteza.validators." + getName(element) + ".Factory").newInstance();
            return cf.createUni(element);
        } catch (Exception ex) {
            return new NegationValidator();
        }
    }

    @Override
    public Validator createAdv(Element element) {
        ConcreteFactory cf = null;
        try {
            cf = (ConcreteFactory) Class.forName("ru.torteza.validators." + getName(element) + ".Factory").newInstance();
            return cf.createAdv(element);
        } catch (Exception ex) {
            return new NegationValidator();
        }
    }

    private String getName(Element element) throws ValidatorCreatingException {
        String name = element.getAttribute("name");
        // DOM getAttribute returns an empty string for an absent attribute, so this check also
        // catches a missing name.
        if (name.isEmpty()) {
            throw new ValidatorCreatingException("Attribyte name is not found");
        }
        return name;
    }
}
