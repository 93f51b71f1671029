/*
 * Decides per input position whether a typed character is accepted by looking up a Rule for that
 * position in the rules map. Positions with no rule accept any character. Each Rule has a type,
 * deny or allow, and a value. The value is used as a regular expression when it starts with ^ and
 * ends with $, and otherwise as a plain list of characters.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Фильтр позволяет разрешить/запретить ввод определенных символов на заданной позиций. Список правил задается отображением позиция-правило.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CharPermissionFilter implements Filter {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the pos argument of isAllowed. The no-arg constructor leaves this null, so setRules
     * must be called before isAllowed.
     */
    private Map<Integer, Rule> rules;

    public CharPermissionFilter() {
    }

    public CharPermissionFilter(@JsonProperty("rules") Map<Integer, Rule> rules) {
        if (rules == null)
            throw new NullPointerException("Rules not set");
        this.rules = rules;
    }

    public Map<Integer, Rule> getRules() {
        return this.rules;
    }

    public void setRules(Map<Integer, Rule> rules) {
        this.rules = rules;
    }

    @Override
    public boolean isAllowed(char ch, int pos) {

        // The int position is autoboxed, so the map keys must be Integer for a lookup to hit.
        Rule rule = rules.get(pos);
        if (rule != null)
            return rule.isAllowed(ch);
        else
            return true;
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Rule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * isAllowed compares type only with TYPE_ALLOW, so any other number acts as deny.
         */
        public static final int TYPE_DENY = 0;
        public static final int TYPE_ALLOW = 1;

        private int type;
        private String value;

        public Rule() {
        }

        public Rule(int type, String value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isAllowed(char ch) {
            boolean contains;
            // Example: with value "^[A-Z]$" the single character is matched against the regex, so
            // 'Q' is contained. With value "abc", 'b' is contained and 'x' is not. An allow rule
            // on "abc" then accepts 'b', and a deny rule rejects it.
            if (value.startsWith("^") && value.endsWith("$"))
                contains = Character.toString(ch).matches(value);
            else
                contains = value.contains(String.valueOf(ch));
            //запрет, символ в имеющемся списке, ложь
            //запрет, символ не в имеющемся списке, истина
            //разрешение, символ в имеющемся списке, истина
            //разрешение, символ не в имеющемся списке, ложь
            return ((type == TYPE_ALLOW) == contains);
        }

    }

}
