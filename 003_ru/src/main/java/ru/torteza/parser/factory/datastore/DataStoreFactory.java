/*
 * Builds a DataStore that holds only the root element's key attribute. The static createDataStore
 * returns the concrete DataStore type, and the one-argument create delegates to it.
 */
package ru.torteza.parser.factory.datastore;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.DataStore;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.elements.ParserContext;

public final class DataStoreFactory extends ElementParser implements ItemsStoreFactory{

    @Override
    public final ItemsStore create(ParserContext parserContext, Element root) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

   
    /**
     * Static, so it needs no factory instance; StoreFactory reaches it through the one-argument
     * create for type data.
     */
    public static DataStore createDataStore(Element root){
        return new DataStore(getAttribute(root, "key"));
    }
    
    @Override
    public final ItemsStore create(Element root)throws ParseException {
        return createDataStore(root);
    }    
    
}
