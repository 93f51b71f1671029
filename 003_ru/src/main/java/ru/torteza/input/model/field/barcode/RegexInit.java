/*
 * Immutable configuration for RegexParser: an optional whole-string validation pattern and the
 * array of extraction rules, both bound by Jackson through the constructor. There are no setters,
 * but getRules hands out the stored array itself.
 */
package ru.torteza.input.model.field.barcode;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegexInit implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * When this is null, RegexParser skips whole-string validation.
     */
    private final String validateRule;
    private final RegexRule[] rules;

    @JsonCreator
    public RegexInit(@JsonProperty("validateRule") String validateRule, @JsonProperty("rules") RegexRule[] rules) {
        this.validateRule = validateRule;
        this.rules = rules;
    }

    public String getValidateRule() {
        return validateRule;
    }

    public RegexRule[] getRules() {
        return rules;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RegexInit{");
        sb.append("validateRule=").append(this.validateRule);
        sb.append(", rules=").append(Arrays.toString(rules));
        sb.append('}');
        return sb.toString();
    }
}
