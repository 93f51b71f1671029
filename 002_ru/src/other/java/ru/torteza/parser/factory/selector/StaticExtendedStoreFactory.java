/*
 * Parses advanced-format items exactly as StaticStoreFactory does but wraps them in an
 * ExtendedStaticStore, by overriding the getItemsStore hook that the parent's createAdv calls
 * last.
 */
package ru.torteza.parser.factory.selector;

import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.ExtendedStaticStore;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.v2.FormParserContext;

public class StaticExtendedStoreFactory extends StaticStoreFactory {

    @Override
    public ItemsStore createUni(FormParserContext context, Element e)  {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ItemsStore createAdv(Element e) throws ParseException {
        return super.createAdv(e);
    }

    @Override
    protected ItemsStore getItemsStore(List<SelectorItem> items) {
        return new ExtendedStaticStore(items);
    }
}
