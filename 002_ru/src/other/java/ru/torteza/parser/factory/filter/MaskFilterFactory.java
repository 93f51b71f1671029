/*
 * Builds a MaskFilter from the element's mask attribute; the advanced variant reuses the same
 * construction, so both give identical filters.
 */
package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.MaskFilter;

class MaskFilterFactory implements ConcreteFilterFactory {

    @Override
    public Filter createUni(Element element) {
        return new MaskFilter(element.getAttribute("mask"));
    }

    @Override
    public Filter createAdv(Element element) {
        return createUni(element);
    }
}
