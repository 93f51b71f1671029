/*
 * Reads rules for a given code from capacity-local.xml in the application home. The file is parsed
 * again on every call, with external entities disabled. findSplit returns the split attribute of
 * the first matching split entry. loadRules builds LocalCapacityElement arrays that applyRules
 * then uses to rewrite a number. Each lookup returns null for a null or empty code, for an absent
 * or unreadable file, for no match and after a logged error.
 */
package ru.torteza.module.input.mobile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

import ru.torteza.system.util.PathUtils;

public final class LocalCapacityUtils {
    
    public static String findSplit(String cid){
        if (cid == null || cid.isEmpty()) {
            return null;
        }

        File file = new File(PathUtils.getAppHome() + File.separator + "capacity-local.xml");
        if (!file.exists()||!file.canRead()) return null;
        try {
            SAXReader reader = new SAXReader();
            // внешние сущности не загружаем
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(file);
            // код передается через переменную, а не вклеивается в выражение
            XPath xpath = doc.createXPath("//split/i[@code=$code]");
            SimpleVariableContext vars = new SimpleVariableContext();
            vars.setVariableValue("code", cid);
            xpath.setVariableContext(vars);
            Node element = xpath.selectSingleNode(doc);
            if (element == null) {
                return null;
            } else {
                return  element.valueOf("@split");
            }
        } catch (Exception xe) {
            Logger.getLogger("pay").error("Не могу прочитать файл локальных емкостей", xe);
        }
        return null;
    }

    /**
     * Returns 0 for null or empty input, otherwise the number of '*' characters, e.g. "7**12*"
     * gives 3.
     */
    private static int countWildcards(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        int r = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '*') {
                r += 1;
            }
        }
        return r;
    }

    public static LocalCapacityElement[] loadRules(String cid) {
        if (cid == null || cid.isEmpty()) {
            return null;
        }
        File file = new File(PathUtils.getAppHome() + File.separator + "capacity-local.xml");
        if (!file.exists()||!file.canRead()) return null;
        try {
            SAXReader reader = new SAXReader();
            // внешние сущности не загружаем
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(file);
            // код передается через переменную, а не вклеивается в выражение
            XPath xpath = doc.createXPath("//rule/i[@code=$code]");
            SimpleVariableContext vars = new SimpleVariableContext();
            vars.setVariableValue("code", cid);
            xpath.setVariableContext(vars);
            // Every i element under any rule element with a matching code is taken, in document
            // order.
            List locals = xpath.selectNodes(doc);
            if (locals == null || locals.isEmpty()) {
                return null;
            }       else {
                List<LocalCapacityElement>res = new LinkedList<LocalCapacityElement>();
                for (Object element : locals) {
                    Element el = (Element)element;
                    try{
                        // p must parse as a short (-32768 to 32767). A bad or missing value, or
                        // one out of range, throws and that element is skipped silently.
                        res.add(new LocalCapacityElement(Short.parseShort(el.valueOf("@p")), el.valueOf("@regex"), el.valueOf("@replace"), el.valueOf("@value")));
                    }catch (Exception ex){
                        continue;
                    }
                }
                // If every matching element was skipped, the result is an empty array, not null.
                return res.toArray(new LocalCapacityElement[res.size()]);
            }
        } catch (Exception xe) {
            Logger.getLogger("pay").error("Не могу прочитать файл локальных емкостей", xe);
        }
        return null;

    }

    /**
     * Null or empty input or no rules returns the number unchanged.
     */
    public static String applyRules(String mobile, LocalCapacityElement[] rules) {
        if (mobile == null || mobile.isEmpty() || rules == null || rules.length == 0) {
            return mobile;
        }
        for (LocalCapacityElement rule : rules) {
            // String.matches needs the whole number to fit. Only the first rule that fits applies,
            // so rule order decides.
            if (mobile.matches(rule.getValidateRegex())) {
                // Example: validate "9\d{9}", replace "^9", value "79" turns 9001234567 into
                // 79001234567. The value may use $1-style group references, as replaceAll allows.
                return mobile.replaceAll(rule.getReplaceRegex(), rule.getReplaceValue());
            }
        }
        return mobile;
    }
}
