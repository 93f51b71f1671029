/*
 * Collects replacement rules from rule elements into a RegexModificator, where each rule holds a
 * regex, a target and a replacement value. The two formats differ only in where the rule elements
 * sit.
 */
package ru.torteza.parser.factory.modificator;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.RegexModificator;
import ru.torteza.input.model.field.text.RegexModificatorRule;
import ru.torteza.parser.BaseElementParser;

class RegexModificatorFactory extends BaseElementParser implements ConcreteModificatorFactory {

    @Override
    public Modificator createUni(Element el) {
        List<RegexModificatorRule> replaceRules = new LinkedList<>();
        // The universal format reads rule elements directly under el.
        List<Element> rules = getElements(el, "rule");
        for (Element rule : rules) {
            String target = getAttribute(rule, "target");
            String regex = getAttribute(rule, "regex");
            String value = getAttribute(rule, "value");
            // When target is absent it defaults to the regex itself, so regex="\s+" value="-"
            // gives a rule whose target is also "\s+".
            replaceRules.add(new RegexModificatorRule(regex, target != null ? target : regex, value));
        }
        return new RegexModificator(replaceRules);
    }

    @Override
    public Modificator createAdv(Element el) {
        List<RegexModificatorRule> replaceRules = new LinkedList<>();
        // The advanced format nests its rules in a rules child, so el is replaced by that child
        // before iterating.
        el = getElement(el, "rules");
        for (Element rule : getElements(el, "rule")) {
            String target = getAttribute(rule, "target");
            String regex = getAttribute(rule, "regex");
            String value = getAttribute(rule, "value");
            replaceRules.add(new RegexModificatorRule(regex, target != null ? target : regex, value));
        }
        return new RegexModificator(replaceRules);
    }
}
