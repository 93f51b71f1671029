/*
 * Reads an XML rule file with dom4j and turns the single matching rule block into an ordered list
 * of ClearRule and ModifyRule objects. The lookup narrows from the exact from/to screen pair to
 * the source screen alone, and finally to rule-default, stopping at the first step that finds
 * anything. Each clear child yields a rule carrying its regex. Each modify child yields a rule
 * whose target and value elements come from the t-* and v-* attributes.
 */
package ru.torteza.module.rule;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.input.model.InputElement;
import ru.torteza.parser.ParseException;

public final class RuleLoader {

    /**
     * Находит и создает список трансформации входных данных
     *
     * @param ruleInstance файл с правилами
     * @param fromScreenId идентификатор исходного экрана
     * @param toScreenId идентификатор целевого экрана
     * @return преобразованнный список трансформаторов
     * @throws ParseException может быть создан при ошибках
     */
    public static List<Rule> load(File ruleInstance, String fromScreenId, String toScreenId) throws ParseException {
        try {
            SAXReader reader = new SAXReader();
            Document document = reader.read(ruleInstance);

            //Ищем блок rule с точным соответсвтием
            List list = document.selectNodes("//rule[@from='" + fromScreenId + "'][@to='" + toScreenId + "' ]");
            // Only an empty result moves the search to the next fallback; a non-empty result, even
            // with several nodes, is kept and rejected below.
            if (list == null || list.isEmpty()) {
                //ищем только по исходному экрану
                list = document.selectNodes("//rule[@from='" + fromScreenId + "']");
            }
            if (list == null || list.isEmpty()) {
                //ищем блок по умолчанию
                list = document.selectNodes("//rule-default");
            }
            // Exactly one block must remain: two rule elements for the source screen with
            // different to values, none matching the target, end here as Too many Rules with
            // Count=2.
            if (list == null || list.size() != 1) {
                if (list == null || list.isEmpty()) {
                    throw new ParseException("Rule not found");
                } else {
                    throw new ParseException("Too many Rules found. Count=" + list.size());
                }
            }
            Element rule = (Element) list.get(0);
            // The direct child elements come in document order, so the returned rules keep the
            // order they are written in the file.
            List<Element> childs = rule.elements();
            if (childs == null || childs.isEmpty()) {
                throw new ParseException("Rule has no elements");
            }
            List<Rule> ret = new LinkedList<Rule>();
            for (Element element : childs) {
                // Children with any name other than clear or modify are skipped without error.
                if ("clear".equals(element.getName())) {//заполнение из clear
                    ClearRule clearRule = new ClearRule();
                    // valueOf evaluates the XPath regex relative to this element, so the pattern
                    // is the text of a child element named regex, not an attribute.
                    clearRule.setRegex(element.valueOf("regex"));
                    ret.add(clearRule);
                } else if ("modify".equals(element.getName())) {//заполнение из modify
                    ModifyRule modifyRule = new ModifyRule();
                    // attributeValue returns null for an absent attribute; ModifyRule then throws
                    // on a missing src-key, but leaves a field untouched when its t- or v-
                    // attribute is missing.
                    modifyRule.setSrcKey(element.attributeValue("src-key"));
                    InputElement ie;
                    ie = new InputElement();
                    ie.setKey(element.attributeValue("t-key"));
                    ie.setKeyTitle(element.attributeValue("t-key-title"));
                    ie.setOriginalValue(element.attributeValue("t-original-value"));
                    ie.setValue(element.attributeValue("t-value"));
                    ie.setValueTitle(element.attributeValue("t-value-title"));
                    modifyRule.setTarget(ie);

                    ie = new InputElement();
                    ie.setKey(element.attributeValue("v-key"));
                    ie.setKeyTitle(element.attributeValue("v-key-title"));
                    ie.setOriginalValue(element.attributeValue("v-original-value"));
                    ie.setValue(element.attributeValue("v-value"));
                    ie.setValueTitle(element.attributeValue("v-value-title"));
                    modifyRule.setValue(ie);

                    ret.add(modifyRule);
                }
            }
            return ret;
        } catch (DocumentException e) {
            // XML read and parse failures surface as ParseException, the same type as the lookup
            // errors above.
            throw new ParseException(e);
        }
    }

    /**
     * Builds a ClearRule the same way as the clear branch of load.
     */
    private static Rule loadClear(Element root) {
        ClearRule clearRule = new ClearRule();
        clearRule.setRegex(root.valueOf("regex"));
        return clearRule;
    }

    /**
     * Builds a ModifyRule from the same attributes as the modify branch of load.
     */
    private static Rule loadModify(Element root) {
        ModifyRule modifyRule = new ModifyRule();
        modifyRule.setSrcKey(root.attributeValue("src-key"));
        InputElement ie;
        ie = new InputElement();
        ie.setKey(root.attributeValue("t-key"));
        ie.setKeyTitle(root.attributeValue("t-key-title"));
        ie.setOriginalValue(root.attributeValue("t-original-value"));
        ie.setValue(root.attributeValue("t-value"));
        ie.setValueTitle(root.attributeValue("t-value-title"));
        modifyRule.setTarget(ie);

        ie = new InputElement();
        ie.setKey(root.attributeValue("v-key"));
        ie.setKeyTitle(root.attributeValue("v-key-title"));
        ie.setOriginalValue(root.attributeValue("v-original-value"));
        ie.setValue(root.attributeValue("v-value"));
        ie.setValueTitle(root.attributeValue("v-value-title"));
        modifyRule.setValue(ie);

        return modifyRule;
    }
}
