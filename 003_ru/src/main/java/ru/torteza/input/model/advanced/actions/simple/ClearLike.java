/*
 * Empties every context variable whose name matches a regular expression, then continues the
 * action chain; unlike Clear, no match is not an error.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * Очистка переменных по маске
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClearLike implements ActionElement {

    public static final long serialVersionUID = 0l;

    /**
     * Used with String.matches, so it must match the whole name: "sum.*" matches "sum1", but "sum"
     * does not.
     */
    private String regex;

    @JsonCreator
    public ClearLike(@JsonProperty("regex") String regex) {
        if (regex == null) {
            throw new IllegalArgumentException("regex cannot be null");
        }
        this.regex = regex;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public String toString() {
        return "ClearLike{" + "regex=" + regex + '}';
    }

    @Override
    public void execute(ActionContext context) {

        for (String key : context.getData().keySet()) {

            // Null keys are skipped because matches cannot be called on them.
            if (key != null) {

                if (key.matches(regex)) {
                    context.remove(key);
                    // After removal the key is put back with a null value.
                    context.put(key, null);
                }

            }

        }

        context.execute();

    }

}
