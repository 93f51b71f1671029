/*
 * Shared helpers for sections whose settings are child option elements holding key and value
 * attributes, plus the common active and driver attributes. Writers turn a map or single pairs
 * into option elements, and readOptions collects them back into a map. The typed readers then
 * return either a default or a ParseException when a value is missing or malformed.
 */
package ru.torteza.config;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Секция конфигурации с параметрами в виде тегов &lt;option&gt;
 *
 */
public abstract class OptionSection implements ConfigSection {

    protected final static String ENABLE = "active";
    protected final static String DRIVER = "driver";
    protected final static String OPTION = "option";
    protected final static String KEY = "key";
    protected final static String VALUE = "value";

    /**
     * Запись в документ параметров драйвера в виде тега &lt;option&gt;
     *
     * @param doc документ
     * @param root секция конфигурации
     * @param options карта параметров
     */
    protected void writeOptions(Document doc, Element root, Map<String, String> options) {
        // One option element per map entry, in the map's iteration order, so a HashMap gives no
        // fixed order in the file.
        for (Map.Entry<String, String> e : options.entrySet()) {
            Element opt = doc.createElement(OPTION);
            opt.setAttribute(KEY, e.getKey());
            opt.setAttribute(VALUE, e.getValue());
            root.appendChild(opt);
        }
    }

    protected void writeOption(Document doc, Element root, String key, String value) {
        Element opt = doc.createElement(OPTION);
        opt.setAttribute(KEY, key);
        opt.setAttribute(VALUE, value);
        root.appendChild(opt);
    }

    protected void writeOption(Document doc, Element root, String key, int value) {
        writeOption(doc, root, key, Integer.toString(value));
    }

    /**
     * Извлечение общих параметров
     * @param element данные
     * @return карта параметров
     */
    protected Map<String, String> readOptions(Element element) {
        NodeList nl;
        // getElementsByTagName matches option elements at any depth below element, not only direct
        // children.
        if ((nl = element.getElementsByTagName(OPTION)) == null || nl.getLength() == 0) {
            return new HashMap<>();
        }
        Map<String, String> res = new HashMap<>();
        Element el;
        for (int i = 0; i < nl.getLength(); i++) {
            el = (Element) nl.item(i);
            // A missing key or value attribute reads as an empty string; for a repeated key the
            // last option in document order wins.
            res.put(el.getAttribute(KEY), el.getAttribute(VALUE));
        }
        return res;
    }

    protected boolean readBoolean(Map<String, String> map, String key) throws ParseException {
        String val = map.get(key);
        checkNull(val, key);
        // parseBoolean yields true only for "true" in any letter case; any other text, such as
        // "yes" or "1", gives false.
        return Boolean.parseBoolean(val);
    }

    protected boolean readBoolean(Map<String, String> map, String key, boolean def) {
        String val = map.get(key);
        if (val == null) {
            return def;
        }
        return Boolean.parseBoolean(val);
    }

    protected boolean readBoolean(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("Value is null");
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * An empty string counts as absent because getAttribute returns "" for an attribute that is
     * not there; with def true, a missing active attribute reads as enabled.
     */
    protected boolean readBoolean(String value, boolean def) {
        if (value == null || value.isEmpty()) {
            return def;
        }
        return Boolean.parseBoolean(value);
    }

    protected int readInt(Map<String, String> map, String key) throws ParseException {
        String val = map.get(key);
        checkNull(val, key);
        return readInt(val);
    }

    /**
     * Both a missing key and text that is not an integer fall back to def, so "8o80" gives def.
     */
    protected int readInt(Map<String, String> map, String key, int def) {
        String val = map.get(key);
        if (val == null) {
            return def;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected int readInt(String value) throws ParseException {
        try {
            // Integer.parseInt throws NumberFormatException for null and for "", so an absent
            // attribute also ends up as ParseException here.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Param '" + value + "' has wrong value", ex);
        }
    }

    /**
     * Null and unparsable text, including the "" of an absent attribute, both return def.
     */
    protected int readInt(String value, int def) throws ParseException {
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected String readString(Map<String, String> map, String key, String def) {
        String val = map.get(key);
        if (val == null) {
            return def;
        }
        return val;
    }

    private void checkNull(String val, String key) throws ParseException {
        if (val == null) {
            throw new ParseException("Param '" + key + "' is not found");
        }
    }

    protected boolean getEnable(Element element) {
        return readBoolean(element.getAttribute(ENABLE), true);
    }

    protected String getDriver(Element element) {
        return element.getAttribute(DRIVER);
    }
}
