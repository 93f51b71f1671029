/*
 * Resolves action parameters against an ActionContext and converts them to numbers, strings or
 * InputElements. Any ${...} placeholders in a parameter are filled in first. Then, if the
 * parameter starts with an ASCII letter or '#', it is read as a variable name and looked up
 * through the context chain; any other text is used as a literal value. The typed getters wrap the
 * resolved text in the matching parse and turn parse failures into ExecuteException. The remaining
 * methods merge maps, index InputElements by key and check data maps built around the #sum entry.
 */
package ru.torteza.input.model.advanced.actions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;

public final class ActionParams {

    private ActionParams() {
    }

    /**
     * Shared by the numeric getters. A name like "12.5" starts with a digit and is returned as it
     * is, while "amount" is looked up and must hold an InputElement, whose value is returned. A
     * missing variable fails with "null" as its type.
     */
    private static String getVariableValue(String name, ActionContext context) throws ExecuteException {
        if (name == null || name.isEmpty()) {
            throw new ExecuteException("Variable name not set");
        }
        name = substituteVariables(name, context);
        if (isVariableName(name)) {
            Object o = context.get(name);
            if (o instanceof InputElement) {
                return ((InputElement) o).getValue();
            } else {
                throw new ExecuteException("Variable " + name + " has wrong type: " + (o != null ? o.getClass().getSimpleName() : "null"));
            }
        } else {
            return name;
        }
    }

    public static double getDoubleParam(String name, ActionContext context) throws ExecuteException {
        String strValue = getVariableValue(name, context);
        try {
            // Text longer than 15 characters is rejected before parsing. This ExecuteException is
            // not a NumberFormatException, so it leaves the method unchanged.
            if (strValue.length() > 15) {
                throw new ExecuteException("Too big value");
            }
            // Comma decimals are accepted: "1,5" becomes "1.5" and parses to 1.5.
            return Double.parseDouble(strValue.replace(',', '.'));
        } catch (NumberFormatException ex) {
            throw new ExecuteException("DoubleParam. Error type conversion" + name + "->" + strValue, ex);
        }
    }

    public static float getFloatParam(String name, ActionContext context) throws ExecuteException {
        String strValue = getVariableValue(name, context);
        try {
            return Float.parseFloat(strValue.replace(',', '.'));
        } catch (NumberFormatException ex) {
            throw new ExecuteException("FloatParam. Error type conversion" + name + "->" + strValue, ex);
        }
    }

    public static int getIntParam(String name, ActionContext context) throws ExecuteException {
        String strValue = getVariableValue(name, context);
        try {
            // Unlike the double and float getters, no comma replacement happens here, so "1,5"
            // fails.
            return Integer.parseInt(strValue);
        } catch (NumberFormatException ex) {
            throw new ExecuteException("IntParam. Error type conversion " + name + "->" + strValue, ex);
        }
    }

    public static short getShortParam(String name, ActionContext context) throws ExecuteException {
        String strValue = getVariableValue(name, context);
        try {
            return Short.valueOf(strValue);
        } catch (NumberFormatException ex) {
            throw new ExecuteException("ShortParam. Error type conversion " + name + "->" + strValue, ex);
        }
    }

    /**
     * Same lookup as getVariableValue, except that a variable may also hold a plain String.
     */
    public static String getStringParam(String name, ActionContext context) throws ExecuteException {
        if (name == null || name.isEmpty()) {
            throw new ExecuteException("Variable name not set");
        }
        name = substituteVariables(name, context);
        if (isVariableName(name)) {
            Object o = context.get(name);
            if (o instanceof InputElement) {
                return ((InputElement) o).getValue();
            } else if (o instanceof String) {
                return (String) o;
            } else {
                throw new ExecuteException("Variable " + name + " has wrong type: " + (o != null ? o.getClass().getSimpleName() : "null"));
            }
        } else {
            return name;
        }
    }

    /**
     * Does no placeholder substitution, and an unknown variable resolves to its own name instead
     * of failing: with no "city" in the context, "city" returns "city".
     */
    public static String resolveString(String name, ActionContext context) throws ExecuteException {
        if (name == null || name.isEmpty()) {
            throw new ExecuteException("Variable name not set");
        }
        if (isVariableName(name)) {
            Object o = context.get(name);
            if (o == null) {
                return name;
            } else if (o instanceof InputElement) {
                return ((InputElement) o).getValue();
            } else if (o instanceof String) {
                return (String) o;
            } else {
                throw new ExecuteException("Variable " + name + " has wrong type: " + o.getClass().getName());
            }
        } else {
            return name;
        }
    }

    public static InputElement getInputElementParam(String name, ActionContext context) throws ExecuteException {
        if (name == null || name.isEmpty()) {
            throw new ExecuteException("Variable name not set");
        }
        name = substituteVariables(name, context);
        if (isVariableName(name)) {
            Object o = context.get(name);
            if (o instanceof InputElement) {
                return (InputElement) o;
            } else if (o instanceof String) {
                String s = (String) o;
                // A String variable is wrapped in a new InputElement that repeats the string in
                // every text argument, passes null as the third argument and 0 as the last.
                return new InputElement(s, s, null, s, s, s, 0);
            } else {
                throw new ExecuteException("Variable " + name + " has wrong type: " + (o != null ? o.getClass().getSimpleName() : "null"));
            }
        } else {
            // Literals are wrapped the same way.
            return new InputElement(name, name, null, name, name, name, 0);
        }
    }

    /**
     * Copies bit 0x10000000 from the named variable's flags onto element. A null name or a literal
     * leaves element untouched, while a variable name that is missing or does not hold an
     * InputElement throws.
     */
    public static InputElement applyVariableFlag(InputElement element, String name, ActionContext context) throws ExecuteException {
        if (name != null && isVariableName(name)) {
            Object o = context.get(name);
            if (o instanceof InputElement) {
                // carry the 0x10000000 flag over from the referenced element
                int flags = ((InputElement) o).getFlags();
                if ((flags & 0x10000000) != 0) {
                    element.addFlag(0x10000000);
                }
            } else {
                String varName = o != null ? o.getClass().getSimpleName() : "null";
                throw new ExecuteException(name + " variable is not the appropriate type: " + varName);
            }
        }
        return element;
    }

    /**
     * Returns a new map in which data2 overrides data1 on shared keys; either argument may be
     * null.
     */
    public static Map<String, Object> mergeData(Map<String, Object> data1, Map<String, Object> data2) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (data1 != null) {
            result.putAll(data1);
        }
        if (data2 != null) {
            result.putAll(data2);
        }
        return result;
    }

    /**
     * Adds each element under its key; a later element with the same key replaces an earlier one.
     */
    private static void putElements(Map<String, Object> data, List<InputElement> elements) {
        if (data == null || elements == null) {
            return;
        }
        for (InputElement el : elements) {
            data.put(el.getKey(), el);
        }
    }

    private static Map<String, Object> indexElementsInto(Map<String, Object> data, List<InputElement> elements) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (elements != null) {
            for (InputElement el : elements) {
                result.put(el.getKey(), el);
            }
        }
        return result;
    }

    private static Map<String, Object> indexElements(List<InputElement> elements) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (elements != null) {
            for (InputElement el : elements) {
                result.put(el.getKey(), el);
            }
        }
        return result;
    }

    /**
     * Each pass collects the innermost placeholder names, resolves each through getStringParam and
     * replaces every occurrence. For "${a${b}}" with b="x" and ax="y", the first pass yields
     * "${ax}" and the second yields "y". A name that is not a variable, like "${1}", becomes its
     * own text "1".
     */
    public static String substituteVariables(String request, ActionContext context) throws ExecuteException {
        if (!request.contains("${")) {
            return request;
        }
        Set<String> params;
        // values may contain placeholders themselves, so repeat until none remain
        while (!(params = extractVariableNames(request)).isEmpty()) {
            for (String param : params) {
                request = request.replace("${" + param + "}", getStringParam(param, context));
            }
        }
        return request;
    }

    /**
     * Works on a plain map instead of a context. Placeholders whose names are not variables, or
     * are absent from data, are replaced by the bare name, so "${code}" with no "code" entry
     * becomes "code".
     */
    public static String substituteData(String request, Map<String, Object> data) throws ExecuteException {
        if (!request.contains("${")) {
            return request;
        }
        Set<String> params;
        while (!(params = extractVariableNames(request)).isEmpty()) {
            for (String param : params) {
                String value = param;
                Object o;
                if (isVariableName(param) && (o = data.get(param)) != null) {
                    if (o instanceof InputElement) {
                        value = ((InputElement) o).getValue();
                    } else if (o instanceof String) {
                        value = (String) o;
                    } else {
                        throw new ExecuteException("Variable " + param + " has wrong type: " + o.getClass().getName());
                    }
                }
                request = request.replace("${" + param + "}", value);
            }
        }
        return request;
    }

    /**
     * The pattern matches only placeholders with no '$', '{' or '}' inside, so nested ones are
     * found innermost first. The set removes duplicate names.
     */
    private static Set<String> extractVariableNames(String request) {
        Set<String> vars = new HashSet<String>();
        Matcher m = Pattern.compile("\\$\\{([^\\$\\{\\}]+)\\}").matcher(request);
        while (m.find()) {
            vars.add(m.group(1));
        }
        return vars;
    }

    /**
     * Requires a non-empty map whose "#sum" entry is a TransactionSum and whose every other value
     * is an InputElement.
     */
    private static void checkSumData(Map<String, Object> data) throws Exception {
        if (data == null || data.isEmpty()) {
            throw new Exception("Data not set");
        }
        Object obj = data.get("#sum");
        if (!(obj instanceof TransactionSum)) {
            throw new Exception("Variable #sum has wrong data type ");
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if ("#sum".equals(key)) {
                continue;
            }
            obj = entry.getValue();
            if (!(obj instanceof InputElement)) {
                throw new Exception("Data " + key + " has wrong type: " + obj.getClass().getSimpleName());
            }
        }
    }

    /**
     * Skips "#sum" and silently drops values that are not InputElements; the order follows the
     * map's iteration.
     */
    private static List<InputElement> collectElements(Map<String, Object> data) {
        List<InputElement> result = new LinkedList<InputElement>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if ("#sum".equals(key)) {
                continue;
            }
            Object obj = entry.getValue();
            if (obj instanceof InputElement) {
                result.add((InputElement) obj);
            }
        }
        return result;
    }

    /**
     * The LinkedHashMap keeps the list order. For a repeated key the later element wins but keeps
     * the first one's position.
     */
    public static Map<String, InputElement> indexByKey(List<InputElement> data) {
        Map<String, InputElement> result = new LinkedHashMap<String, InputElement>();
        if (data != null) {
            for (InputElement el : data) {
                result.put(el.getKey(), el);
            }
        }
        return result;
    }

    /**
     * True when the first character is an ASCII letter or the name starts with '#'. So "abc" and
     * "#sum" are variables, while "5" and "_x" are literals.
     */
    private static boolean isVariableName(String name) {
        return name.matches("^[a-zA-Z]{1}.*$") || name.startsWith("#");
    }
}
