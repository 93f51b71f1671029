/*
 * Contract for building a Modificator from a DOM element, with one method for the universal format
 * and one for the advanced format.
 */
package ru.torteza.parser.factory.modificator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;

public interface ConcreteModificatorFactory {

    public Modificator createUni(Element elmnt);
    public Modificator createAdv(Element elmnt);
}
