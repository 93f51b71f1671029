package ru.torteza.parser.factory.filter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Filter;

/** Filter parser
 * 
 *
 */
public interface FilterParser {

	/**
	 * Разобрать фильтр для поля
	 * @param element фильтр
	 * @return обьект фильтра
	 */
	Filter parseFilter(Element element);

	/**
	 * Разобрать фильтр для поля
	 * @param element фильтр
	 * @return обьект фильтра
	 */
	Filter parseFilterAlt(Element element);

	
	
	
}
