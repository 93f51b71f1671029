/*
 * Sets every context variable to null except those named in keys, then continues the action chain.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class ClearExcept implements ActionElement {

    public static final long serialVersionUID = 0l;

    /**
     * Names to keep, compared exactly with List.contains; must be non-null when execute runs.
     */
    private List<String> keys;

    @JsonCreator
    public ClearExcept(@JsonProperty("keys") List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        for (String name : context.getData().keySet()) {
            if (!keys.contains(name)) {
                // Values are replaced with null rather than removed from the context.
                context.put(name, null);
            }
        }
        context.execute();
    }

    @Override
    public String toString() {
        return "ClearExcept{" +
                "keys=" + keys +
                '}';
    }
}
