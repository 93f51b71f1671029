/*
 * Chooses a formatter for an input field from the type of a format element, and falls back to a
 * JVM system property when nothing is parsed. createFormatter knows only regex and treats a
 * missing type as regex. createFormatterByType knows regex and simple and uses the parsers' Alt
 * methods.
 */
package ru.torteza.parser.factory.formatter;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.AutoFormatter;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.parser.ElementParser;
import ru.torteza.parser.ParseException;

/** Фабрика форматтеров для полей ввода
 * 
 *
 */
public final class FormatterFactory extends ElementParser {
	
    private static final String REGEX_TYPE = "regex";
    private static final String SIMPLE_TYPE = "simple";
    
    /**Разобрать поле
	 * @param element элемент формата
	 * @return поле ввода
	 * @throws ParseException 
	 */
	public static Formatter createFormatter(final Element element) throws ParseException {
	    // A null element, or a type other than regex such as simple, skips parsing and goes on to
	    // the property check.
	    if (element != null) {
    	    String type = getAttribute(element, "type");
    		if (type == null || REGEX_TYPE.equals(type)) {
    		    return new RegexFormatterParser().parseFormatter(element);                
    		}
	    }
        // The property is read on every call: uni.formatter.default set to auto yields an
        // AutoFormatter, and any other value or no value yields null.
        if ("auto".equals(System.getProperty("uni.formatter.default"))) {
            return new AutoFormatter();
        }
	    return null;
	}
	
	   /**Разобрать поле
     * @param element элемент формата
     * @return поле ввода
     * @throws ParseException 
     */
    public static Formatter createFormatterByType(final Element element) throws ParseException {
        String type = getAttribute(element, "type");
        if (type != null) {
            if (REGEX_TYPE.equals(type)) {
                return new RegexFormatterParser().parseFormatterAlt(element);
            } else if (SIMPLE_TYPE.equals(type)){
                return new SimpleFormatterParser().parseFormatterAlt(element);
            }
        }
        // This path reads adv.formatter.default, not the uni property that createFormatter checks.
        if ("auto".equals(System.getProperty("adv.formatter.default"))) {
            return new AutoFormatter();
        }
        
        return null;
    }
	
    
}
