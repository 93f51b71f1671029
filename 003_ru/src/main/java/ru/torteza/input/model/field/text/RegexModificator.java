/*
 * Rewrites text using the first rule whose regex matches all of it, replacing every match of that
 * rule's target with the rule's value.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegexModificator implements Modificator {
    public static final long serialVersionUID = 0l;

    @JsonProperty("rules")
    private final List<RegexModificatorRule> rules;

    @JsonCreator
    public RegexModificator(@JsonProperty("rules")List<RegexModificatorRule> rules) {
        this.rules = rules;
    }

    public List<RegexModificatorRule> getRules() {
        return rules;
    }

    @Override
    public String modify(String data) {
      // Null text or a null rule list passes through unchanged.
      if (data == null || rules == null) {
        return data;
      }
      // Only one rule is applied. A rule with regex \d+ \d+, a space as target and an empty value
      // turns "12 34" into "1234", and later rules are skipped.
      for (RegexModificatorRule rr : rules) {
        if (data.matches(rr.getRegex())) {
          return data.replaceAll(rr.getTarget(), rr.getValue());
        }
      }
      return data;
    }

    public String toString() {
        return "RegexModificator{" +
               "rules=" + rules +
               '}';
    }
}
