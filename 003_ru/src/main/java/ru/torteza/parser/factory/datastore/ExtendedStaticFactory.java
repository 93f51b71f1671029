/*
 * Reuses StaticFactory's one-argument parsing of item elements and changes only the result type:
 * the overridden list hook wraps the parsed items in an ExtendedStaticStore instead of a
 * StaticStore.
 */
package ru.torteza.parser.factory.datastore;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.ExtendedStaticStore;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.elements.ParserContext;

public final class ExtendedStaticFactory extends StaticFactory {

    @Override
    public final ItemsStore create(ParserContext parserContext, Element root) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public final ItemsStore create(Element root) throws ParseException{
       return super.create(root);
    }

    /**
     * Called by StaticFactory.create(Element) once every item element has been parsed.
     */
    @Override
    protected final  ItemsStore create(List<SelectorItem> items){
       return new ExtendedStaticStore(items);
    }

}
