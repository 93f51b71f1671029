/*
 * Builds a DateStore from the attributes of an init child element; the advanced format reuses the
 * universal path with a new FormParserContext.
 */
package ru.torteza.parser.factory.selector;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.selector.DateStore;
import ru.torteza.input.model.field.selector.DateStoreType;
import ru.torteza.input.model.field.selector.ItemsStore;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.uni.v2.FormParserContext;

public class CalendarStoreFactory extends BaseElementParser implements ConcreteFactory {

    @Override
    public ItemsStore createUni(FormParserContext context, Element e) {
        Element init = getElement(e, "init");
        // type must name a DateStoreType constant exactly or valueOf throws
        // IllegalArgumentException; offset and count must be integers or parseInt throws
        // NumberFormatException.
        return new DateStore(
            DateStoreType.valueOf(getAttribute(init, "type")),
            getAttribute(init, "key-format"),
            getAttribute(init, "title-format"),
            Integer.parseInt(getAttribute(init, "offset")),
            Integer.parseInt(getAttribute(init, "count")));
    }

    @Override
    public ItemsStore createAdv(Element e) {
        return createUni(new FormParserContext(), e);
    }
}
