/*
 * Builds a DataStore keyed by the element's key attribute, for the advanced format.
 */
package ru.torteza.parser.factory.selector;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.DataStore;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.uni.v2.FormParserContext;

public class DataStoreFactory extends BaseElementParser implements ConcreteFactory {

    @Override
    public ItemsStore createUni(FormParserContext context, Element e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DataStore createAdv(Element e) {
        return new DataStore(getAttribute(e, "key"));
    }
}
