/*
 * Validates text against an allow list and a block list of regular expressions, where each pattern
 * must match the whole text.
 */
package ru.torteza.input.model.field.text;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RegexValidator implements Validator {

  private static final long serialVersionUID = 1L;

  private final List<String> rules;
  private final List<String> blockRules;

  @JsonCreator
  public RegexValidator(@JsonProperty("rules") List<String> rules, @JsonProperty("blockRules") List<String> blockRules) {
    this.rules = rules;
    this.blockRules = blockRules;
  }

  public List<String> getRules() {
    return rules;
  }

  public List<String> getBlockRules() {
    return blockRules;
  }

  @Override
  public boolean validate(String data) {
    // Null is checked as the empty string, so an allow rule such as .* accepts it unless a block
    // rule matches the empty string.
    if (data == null) {
      return validate("");
    }

    // Block rules are checked first, so a block match rejects the text even when an allow rule
    // would accept it.
    if (blockRules != null) {
      for (String regex : blockRules) {
        if (data.matches(regex)) {
          return false;
        }
      }
    }
    // The first allow match accepts. With no allow rules, or none that match, the text is
    // rejected.
    if (rules != null) {
      for (String regex : rules) {
        if (data.matches(regex)) {
          return true;
        }
      }
    }
    return false;
  }

  public String toString() {
    return "RegexValidator{" +
            "rules=" + rules +
            ", blockRules=" + blockRules +
            '}';
  }

}
