package ru.torteza.parser.factory.formatter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.parser.ParseException;

/** Formatter parsers
 * 
 *
 */
public interface FormatterParser {

    /**Разобрать форматтер, используя шаблон
     * @param element элемент формата
     * @return форматтер
     * @throws ParseException 
     */
    Formatter parseFormatter(Element element) throws ParseException;


    /**Разобрать форматтер
     * @param element элемент формата
     * @return форматтер
     * @throws ParseException 
     */
    Formatter parseFormatterAlt(Element element) throws ParseException;
};
