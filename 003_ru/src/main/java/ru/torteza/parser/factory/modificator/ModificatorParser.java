package ru.torteza.parser.factory.modificator;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;

/** Modificator
 * 
 *
 */
public interface ModificatorParser {

    /**Разобрать модификатор
     * @param element элемент
     * @return модификатор
     */
    Modificator parseModificator(Element element);


    /**
     * Разобрать модификатор
     * 
     * @param element
     *            элемент
     * @return модификатор
     */
    Modificator parseModificatorAlt(Element element);
	
}
