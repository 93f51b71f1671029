/*
 * Contract for building a text-input Filter from an XML element, in two variants.
 */
package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Filter;

public interface ConcreteFilterFactory {
    Filter createUni(Element element);

    Filter createAdv(Element element);
}
