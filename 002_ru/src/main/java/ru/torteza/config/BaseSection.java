/*
 * Base for XML configuration sections that store settings as option elements with key and value
 * attributes. The writer methods append one option element per entry under a given root.
 * readOptions collects those elements back into a map, and the typed readers turn map entries or
 * raw attribute strings into booleans, ints or strings. The readers without a default throw
 * ParseException when a value is missing or malformed, while the variants taking a default fall
 * back to it. getEnable and getDriver read the active and driver attributes of a section element.
 */
package ru.torteza.config;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseSection implements Section {
    protected static final String ENABLE    = "active";
    protected static final String DRIVER    = "driver";
    protected static final String OPTION    = "option";
    protected static final String KEY       = "key";
    protected static final String VALUE     = "value";

    /**
     * Options appear in the document in the map's own iteration order.
     */
    protected void writeOptions(Document doc, Element root, Map<String, String> options) {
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
     * getElementsByTagName returns every descendant named option, not only direct children, so
     * options inside nested elements are collected too. A repeated key keeps the last value in
     * document order. A missing attribute yields the empty string rather than null.
     */
    protected Map<String, String> readOptions(Element element) {
        NodeList nl = element.getElementsByTagName(OPTION);
        if (nl == null || nl.getLength() == 0) {
            return new HashMap<>();
        }
        Map<String, String> res = new HashMap<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element el = (Element) nl.item(i);
            res.put(el.getAttribute(KEY), el.getAttribute(VALUE));
        }
        return res;
    }

    /**
     * A missing key throws ParseException. Any value other than "true", in any letter case, reads
     * as false, so a misspelled value is not an error.
     */
    protected boolean readBoolean(Map<String, String> map, String key) throws ParseException {
        String val = map.get(key);
        checkNull(val, key);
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
     * Empty counts as absent because DOM getAttribute returns an empty string for a missing
     * attribute; for example, active="" yields def.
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
     * Both an absent key and a non-numeric value return def; for example, "abc" with def 0 gives
     * 0.
     */
    protected int readInt(Map<String, String> map, String key, int def) {
        String val = map.get(key);
        if (val == null) {
            return def;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * A null value also makes Integer.parseInt throw NumberFormatException, so it surfaces as
     * ParseException as well.
     */
    protected int readInt(String value) throws ParseException {

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ParseException("Param '" + value + "' has wrong value", ex);
        }
    }

    protected int readInt(String value, int def) throws ParseException {
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    protected String readString(Map<String, String> map, String key, String def) {
        String val = map.get(key);
        return val == null ? def : val;
    }

    private void checkNull(String val, String key) throws ParseException {
        if (val == null) {
            throw new ParseException("Param '" + key + "' is not found");
        }
    }

    /**
     * A section is enabled unless the active attribute is present and not "true"; a missing
     * attribute reads as true.
     */
    protected boolean getEnable(Element element) {
        return readBoolean(element.getAttribute(ENABLE), true);
    }

    protected String getDriver(Element element) {
        return element.getAttribute(DRIVER);
    }
}
