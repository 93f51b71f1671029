/*
 * Picks the modificator for a text field, and both methods build it with a new
 * RegexModificatorParser. createModificator ignores any type and returns null only for a null
 * element. createModificatorByType requires type "regex", reads the rules through
 * parseModificatorAlt and returns null for any other type.
 */
package ru.torteza.parser.factory.modificator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.parser.ElementParser;

/** Фабрика модификаторов
 * 
 *
 */
public final class ModificatorFactory extends ElementParser {
	
    private static final String REGEX_TYPE = "regex";
    
    /**Разобрать модификатор
	 * @param element элемент
	 * @return модификатор
	 */
	public static Modificator createModificator(final Element element) {
        if (element != null) {
            return new RegexModificatorParser().parseModificator(element);              
        } else {
            return null;
        }
	}

    /**Разобрать модификатор адв. параметров
     * @param element элемент
     * @return модификатор
     */
    public static Modificator createModificatorByType(final Element element) {
        String type = getAttribute(element, "type");
        // Type matching is exact, so "Regex" or a missing type returns null.
        if (REGEX_TYPE.equals(type)) {
            return new RegexModificatorParser().parseModificatorAlt(element);              
        } else {
           return null;
        }
    }
	
	
	
}
