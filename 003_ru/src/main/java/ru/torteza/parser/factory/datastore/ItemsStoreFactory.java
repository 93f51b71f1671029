/*
 * Contract for building an ItemsStore from a store element, with a shared ParserContext or without
 * one; both forms may throw ParseException.
 */
package ru.torteza.parser.factory.datastore;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.elements.ParserContext;

interface ItemsStoreFactory {
    ItemsStore create(Element root) throws ParseException;
    ItemsStore create(ParserContext parserContext, Element root) throws ParseException;
}
