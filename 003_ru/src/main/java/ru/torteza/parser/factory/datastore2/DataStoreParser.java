/*
 * Builds an autocomplete data store from a data-store XML element. createDataStore reads the type
 * attribute and accepts only "plain", passing the element to buildPlainDataStore, which collects
 * the url, default, filter and order attributes through small helpers and combines them with a
 * NoneDataPartial into a PlainDataStore.
 */
package ru.torteza.parser.factory.datastore2;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.autocomplete.AutoCompleteOrderType;
import ru.torteza.input.model.field.autocomplete.DataStore;
import ru.torteza.input.model.field.autocomplete.NoneDataPartial;
import ru.torteza.input.model.field.autocomplete.PlainDataStore;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

/** Разобрать DataStore
 * 
 */
public final class DataStoreParser extends ElementParser {

	private static String PLAIN_TYPE = "plain";


	/**Разобрать хранилище данных
	 * @param dataStoreElement элемент data-store
	 * @return объект dataStore
	 */
	public static DataStore createDataStore(final Element dataStoreElement)
			throws ParseException {
		
		// The match is exact and case-sensitive, so "Plain" or any other value, including a
		// missing one, ends in the ParseException below, whose message carries the value read.
		String type = getAttribute(dataStoreElement, "type");
		if (PLAIN_TYPE.equals(type)) {
			return buildPlainDataStore(dataStoreElement);				
		} else {
			throw new ParseException("Unknown type of data store: "+type);
		}
    }

	

	private static DataStore buildPlainDataStore(final Element element) {
		String url = getUrl(element);
		String def = getDefault(element);
		String[] filters = getFilters(element);
		AutoCompleteOrderType order = getOrderType(element);
		return new PlainDataStore(url, def, new NoneDataPartial(), filters, order);
	}
	
	
	private static String getUrl(final Element element) {
		return getAttribute(element, "url");
	}

	private static String getDefault(final Element element) {
		return getAttribute(element, "default");
	}

	private static String[] getFilters(final Element element) {
		String filterAttr = getAttribute(element, "filter");
		if (filterAttr != null) {
			// The list is split on commas without trimming, so "a, b" yields "a" and " b".
			// String.split drops trailing empty parts, so "a,b," yields two entries.
			return filterAttr.split(",");
		} else {
			return null;
		}
	}
	
	private static AutoCompleteOrderType getOrderType(final Element element) {
		String order = getAttribute(element, "order");
		// An empty or absent order falls back to NAME. Otherwise the value is upper-cased, so
		// "name" maps to NAME, and a name with no matching constant makes valueOf throw
		// IllegalArgumentException rather than ParseException.
		if (order != null && !order.isEmpty()) {
			return AutoCompleteOrderType.valueOf(order.toUpperCase());
		} else {
			return AutoCompleteOrderType.NAME;
		}
	}
    
}
