/*
 * Static helpers that move form data between a loosely typed Map<String, Object>, typed element
 * maps and InputElement lists, and that fill ${key} templates from such a map. The filtering
 * methods skip keys starting with "#" and drop values that are not InputElement instances. The
 * collections they return are newly built, but the elements in them are the same objects held in
 * the source.
 */
package ru.torteza.input.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.advanced.configuration.SoftwareType;

public final class StoreHelper {

    private StoreHelper(){}

    /**
     * Keeps only non-marker entries whose value is an InputElement, in the map's iteration order;
     * a null map, or a null key, throws NullPointerException.
     */
    public static List<InputElement> convert(Map<String, Object> dataMap) {
        List<InputElement> result = new LinkedList<>();
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            if (!e.getKey().startsWith("#")) {
                if (e.getValue() != null) {
                    if (e.getValue() instanceof InputElement) {
                        result.add((InputElement) e.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps each usable key to its element's value string, e.g. entries "a" with value "5" and "#t"
     * give just "a" to "5".
     */
    public static Map<String, String> convertDep(Map<String, Object> dataMap) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            if (!e.getKey().startsWith("#")) {
                if (e.getValue() != null) {
                    if (e.getValue() instanceof InputElement) {
                        result.put(e.getKey(), ((InputElement) e.getValue()).getValue());
                    }
                }
            }
        }
        return result;
    }

    public static Map<String, InputElement> convertD(Map<String, Object> dataMap) {
        Map<String, InputElement> result = new HashMap<>();
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            if (!e.getKey().startsWith("#")) {
                if (e.getValue() != null) {
                    if (e.getValue() instanceof InputElement) {
                        result.put(e.getKey(), (InputElement) e.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works like convertD, but a null or empty map and null keys are tolerated, and the
     * LinkedHashMap keeps the source iteration order, which getMainValue relies on for its
     * fallback.
     */
    public static Map<String, InputElement> clear(Map<String, Object> dataMap) {
        Map<String, InputElement> result = new LinkedHashMap<>();
        if ((dataMap == null) || (dataMap.isEmpty())) {
            return result;
        }
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            String key = e.getKey();
            if ((key != null) && (!key.startsWith("#"))) {
                if ((e.getValue() instanceof InputElement)) {
                    result.put(key, (InputElement) e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Puts each element under its own key, replacing whatever was there; with duplicate keys the
     * later element in the list wins.
     */
    public static void mergeData(Map<String, Object> dataMap,List<InputElement> inputElements) {
        if ((dataMap != null) && (inputElements != null)) {
            for (InputElement el : inputElements) {
                dataMap.put(el.getKey(), el);
            }
        }
    }

    /**
     * Copies every result entry into dataMap, but when both the old and new values are
     * InputElement it first carries the old key title onto the new element, mutating the object
     * taken from result.
     */
    public static void mergeVerifyResult(Map<String, Object> dataMap, Map<String, Object> result) {
        if ((dataMap != null) && (result != null)) {
            for (Map.Entry<String, Object> e : result.entrySet()) {
                if (dataMap.get(e.getKey()) instanceof InputElement && e.getValue() instanceof InputElement) {
                    InputElement newValue = (InputElement) e.getValue();
                    InputElement oldValue = (InputElement) dataMap.get(e.getKey());
                    newValue.setKeyTitle(oldValue.getKeyTitle());
                }
                dataMap.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Returns null rather than an empty map for a null list; the HashMap drops list order, and a
     * repeated key keeps the last element.
     */
    public static Map<String, InputElement> convert(List<InputElement> inputElements) {
        if (inputElements == null)
        {
            return null;
        }
        Map<String, InputElement> data = new HashMap<>();
        for (InputElement ie : inputElements)
        {
            data.put(ie.getKey(), ie);
        }
        return data;
    }

    public static Map<String, Object> convertObj(List<InputElement> inputElements) {
        if (inputElements == null)
        {
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        for (InputElement ie : inputElements)
        {
            data.put(ie.getKey(), ie);
        }
        return data;
    }

    public static List<InputElement> convertNoClear(Map<String, InputElement> dataMap){
        List<InputElement> result = new LinkedList<>();
        for (Map.Entry<String, InputElement> e : dataMap.entrySet()) {
            result.add(e.getValue());
        }
        return result;
    }

    /**
     * Collects placeholder names, e.g. "${user.name} and ${#id} and ${user.name}" yields
     * {"user.name", "#id"}; a null template yields an empty set.
     */
    public static Set<String> parceTemplate(String template) {
        if (template == null) {
            template = "";
        }
        Set<String> set = new HashSet<>();
        Matcher m = Pattern.compile("\\$\\{((\\w|#|-|\\.)+)\\}").matcher(template);
        while (m.find()) {
            set.add(m.group(1));
        }
        return set;
    }

    /**
     * Fills each placeholder from dataMap, taking an element's value title when present and its
     * value otherwise, or a plain String as is; placeholders with no usable value stay in the
     * text. The result always holds exactly one entry, under SoftwareType.Any.
     */
    public static Map<SoftwareType,String> processHelpTemplate(String template, Map<String, Object> dataMap) {
        if ((template == null) || (dataMap == null) ) {
            return null;
        }
        Set<String> keys = parceTemplate(template);
        for (String key : keys) {
            Object obj = dataMap.get(key);
            String value = null;
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                value = (ie.getValueTitle() == null) ? ie.getValue() : ie.getValueTitle();
            } else if (obj instanceof String) {
                value = (String) obj;
            }
            if (value != null) {
                // quoteReplacement keeps $ and \ in the value literal, so a value of "$5" is
                // inserted as text instead of being read as a group reference.
                template = template.replaceAll("\\$\\{"+key+"\\}", Matcher.quoteReplacement(value));
            }
        }
        Map<SoftwareType,String> map = new ConcurrentHashMap<>();
        map.put(SoftwareType.Any, template);
        return map;
    }

    /**
     * Copies every entry except marker keys and the four service keys below into an order-keeping
     * map; unlike clear, non-element and null values are kept.
     */
    public static Map<String, Object> clearMulti(Map<String, Object> dataMap)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : dataMap.entrySet()) {
            if ((e.getKey().startsWith("#")) || ("selected".equals(e.getKey())) || ("summ".equals(e.getKey())) || ("allow-change-state".equals(e.getKey())) ||
                    ("editable".equals(e.getKey()))) {
                continue;
            }
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * Returns the stored element, or a fresh blank element with this key when the entry is missing
     * or not an InputElement; the blank one is not added to data.
     */
    public static InputElement getElement(String key, Map<String, Object> data) {
        InputElement ie = new InputElement(key, "", "", "", 0);
        if ((data.get(key) != null) && (data.get(key) instanceof InputElement)) {
            ie = (InputElement) data.get(key);
        }
        return ie;
    }

    public static InputElement getFromElementMap(String key, Map<String, InputElement> data) {
        InputElement ie = data.get(key);
        if (ie != null) {
            return ie;
        }
        return new InputElement(key, "", "", "", 0);
    }


    /**
     * Picks id1, then id2, then the first usable entry in the map's iteration order, and returns
     * its value title; "undef" means no usable entry exists.
     */
    public static String getMainValue(Map<String, Object> data) {
        Map<String, InputElement> cl = StoreHelper.clear(data);
        if (cl.isEmpty()) {
            return "undef";
        }
        InputElement ie;
        if ((ie = cl.get("id1")) == null) {
            if ((ie = cl.get("id2")) == null) {
                ie = cl.values().iterator().next();
            }
        }
        return ie.getValueTitle();
    }

}
