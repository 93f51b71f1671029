/*
 * Builds a DateStore from the init element under the root, reading its type, key-format,
 * title-format, offset and count attributes; the one-argument form supplies a fresh ParserContext.
 */
package ru.torteza.parser.factory.datastore;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.DateStore;
import ru.torteza.input.model.field.selector.DateStoreType;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.uni.elements.ParserContext;

public final class CalendarStoreFactory extends ElementParser implements ItemsStoreFactory{
   
    @Override
    public final ItemsStore create(ParserContext parserContext, Element root) {
        Element init = getElement(root,"init");
        // DateStoreType.valueOf throws IllegalArgumentException when the type text matches no
        // constant, and Integer.parseInt throws NumberFormatException for a non-numeric offset or
        // count.
        return new DateStore(DateStoreType.valueOf(getAttribute(init,"type")),
                getAttribute(init,"key-format"),
                getAttribute(init,"title-format"),
                Integer.parseInt(getAttribute(init,"offset")),
                Integer.parseInt(getAttribute(init,"count")));
    }

    @Override
    public final ItemsStore create(Element root) {
        return create(new ParserContext(),root);
    }
    
}
