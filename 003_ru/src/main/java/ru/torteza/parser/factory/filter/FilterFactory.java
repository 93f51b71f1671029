/*
 * Chooses a text-field filter from the type attribute of a filter element. No type gives a
 * VoidFilter, "mask" and "char-permission" go to a new MaskFilterParser or
 * CharPermissionFilterParser, and any other value raises ParseException. createFilter and
 * createFilterAlt follow the same steps, and both call parseFilter.
 */
package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Filter;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

/**
 * Фабрика фильтров
 * 
 * 
 */
public final class FilterFactory extends ElementParser {

	private static String MASK_TYPE = "mask";

	private static String CHAR_PERMISSION_TYPE = "char-permission";


	/**
	 * Фабрика фильтров
	 * 
	 * @param filterElement
	 *            фильтр
	 * @return объект-фильтр
	 */
	public static Filter createFilter(final Element filterElement)
			throws ParseException {
		
		String type = getAttribute(filterElement, "type");
		if (type == null) {
			return new VoidFilter();
		}
		
		if (MASK_TYPE.equals(type)) {
		    return new MaskFilterParser().parseFilter(filterElement);
		} else if (CHAR_PERMISSION_TYPE.equals(type)){
		    return new CharPermissionFilterParser().parseFilter(filterElement);
		} else {
			// Type names are compared exactly, so "Mask" is rejected here, and the rejected type
			// appears in the message.
			throw new ParseException("Unknown type filter: " + type);
		}
	}

    /**
     * Returns the same result as createFilter for every type, including the VoidFilter default.
     */
    public static Filter createFilterAlt(final Element filterElement) throws ParseException {
        String type = getAttribute(filterElement, "type");
        if (type == null) {
            return new VoidFilter();
        }
        
        if (MASK_TYPE.equals(type)) {
            return new MaskFilterParser().parseFilter(filterElement);
        } else if (CHAR_PERMISSION_TYPE.equals(type)){
            return new CharPermissionFilterParser().parseFilter(filterElement);
        } else {
            throw new ParseException("Unknown type filter: " + type);
        }
    }
	

}
