/*
 * Builds the autocomplete data source for a field from an XML element. create accepts only the
 * plain type and delegates to createPlainDataStore. That method reads the url, default, filter and
 * order attributes and combines them with a NoneDataPartial into a PlainDataStore.
 */
package ru.torteza.parser.factory.autocomplete;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.autocomplete.AutoCompleteOrderType;
import ru.torteza.input.model.field.autocomplete.DataStore;
import ru.torteza.input.model.field.autocomplete.NoneDataPartial;
import ru.torteza.input.model.field.autocomplete.PlainDataStore;
import ru.torteza.parser.BaseElementParser;
import ru.torteza.parser.ParseException;

public class AutocompleteDataStoreFactory extends BaseElementParser {

    public static final String PLAIN = "plain";

    public static DataStore create(Element element) throws ParseException {

        String type = getAttribute(element, "type");
        if (PLAIN.equals(type)) {
            return createPlainDataStore(element);
        } else {
            throw new ParseException("Unknown type of data store: " + type);
        }
    }

    public static DataStore createPlainDataStore(Element element) {
        String url = getURL(element);
        String def = getDefault(element);
        String[] filters = getFilter(element);
        AutoCompleteOrderType orderType = getOrderType(element);

        return new PlainDataStore(url, def,
                new NoneDataPartial(), filters, orderType);
    }

    private static String getURL(Element element) {
        return getAttribute(element, "url");
    }

    private static String getDefault(Element element) {
        return getAttribute(element, "default");
    }

    /**
     * The filter list is split on commas with no trimming, so "a, b" gives "a" and " b"; a null
     * attribute gives a null array.
     */
    private static String[] getFilter(Element element) {
        String filterAttr = getAttribute(element, "filter");
        return filterAttr != null ? filterAttr.split(",") : null;
    }

    private static AutoCompleteOrderType getOrderType(Element element) {
        String order = getAttribute(element, "order");
        // A non-empty order is upper-cased and matched to an enum constant, so "name" maps to
        // NAME; a value with no matching constant makes valueOf throw IllegalArgumentException,
        // and null or empty falls back to NAME.
        if(order != null && !order.isEmpty()) {
            return AutoCompleteOrderType.valueOf(order.toUpperCase());
        } else {
            return AutoCompleteOrderType.NAME;
        }
    }
}
