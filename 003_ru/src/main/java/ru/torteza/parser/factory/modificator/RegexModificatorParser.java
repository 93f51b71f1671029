/*
 * Builds a RegexModificator from rule elements, each with a regex, an optional target and a value.
 * parseModificator takes the rules from the element itself and parseModificatorAlt from its nested
 * rules element; otherwise the two behave the same.
 */
package ru.torteza.parser.factory.modificator;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.RegexModificator;
import ru.torteza.input.model.field.text.RegexModificatorRule;
import ru.torteza.parser.ElementParser;

final class RegexModificatorParser extends ElementParser implements ModificatorParser {

	/**
	 * Разобрать модификатор
	 * 
	 * @param element
	 *            элемент
	 * @return модификатор
	 */
	@Override
	public final Modificator parseModificator(final Element element) {
		// A LinkedList keeps the rules in the order getElements returns them, and all duplicates
		// are kept, so no rule replaces another.
		List<RegexModificatorRule> rules = new LinkedList<RegexModificatorRule>();		
        for (Element rule : getElements(element, "rule")) {        	
        	String target = getAttribute(rule, "target");
        	String regex = getAttribute(rule, "regex");
        	String value = getAttribute(rule, "value");        			
			// Without a target attribute the regex doubles as the target, so regex "x" with no
			// target gives a rule whose regex and target are both "x".
			rules.add(new RegexModificatorRule( regex, 
												target != null ? target : regex, 
												value));
        }
        
        return new RegexModificator(rules);
	}


	/**
	 * Разобрать модификатор 2
	 * 
	 * @param element
	 *            элемент
	 * @return модификатор
	 */
	@Override
	public final Modificator parseModificatorAlt(final Element element) {
		List<RegexModificatorRule> rules = new LinkedList<RegexModificatorRule>();
        for (Element rule : getElements(getElement(element, "rules"), "rule")) {
        	String target = getAttribute(rule, "target");
        	String regex = getAttribute(rule, "regex");
        	String value = getAttribute(rule, "value");        			
			// As in parseModificator, a missing target falls back to the regex, here for rules
			// read from the nested rules element.
			rules.add(new RegexModificatorRule( regex, 
												target != null ? target : regex, 
												value));
        }
        
        return new RegexModificator(rules);
		
	}

}
