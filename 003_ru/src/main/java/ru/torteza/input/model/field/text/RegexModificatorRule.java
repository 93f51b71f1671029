/*
 * Immutable rule that Jackson builds from the regex, target and value properties through the
 * annotated constructor; nothing here compiles or checks the patterns, so a malformed one is only
 * found where the rule is applied.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One rule of a RegexModificator: data matching regex has every match of target replaced by
 * value.
 */
public class RegexModificatorRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String regex;
    private final String target;
    private final String value;

    @JsonCreator
    public RegexModificatorRule(@JsonProperty("regex") String regex, @JsonProperty("target") String target,
            @JsonProperty("value") String value) {
        this.regex = regex;
        this.target = target;
        this.value = value;
    }

    public String getRegex() {
        return regex;
    }

    public String getTarget() {
        return target;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints all three strings as stored, so a null field shows as null.
        return "RegexModificatorRule{regex=" + regex + ", target=" + target + ", value=" + value + '}';
    }
}
