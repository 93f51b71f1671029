/*
 * Empties each listed context variable, which must already exist, then continues the action chain.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Clear implements ActionElement {

    public static final long serialVersionUID = 0l;


    private List<String> keys;

    public Clear() {
    }

    public Clear(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    @Override
    public String toString() {
        return "Clear{" + "key=" + keys + '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        for (String key : keys) {

            // A null result from remove counts as a missing variable and aborts with
            // ExecuteException; keys earlier in the list are already cleared by then.
            if (context.remove(key) == null) {
                throw new ExecuteException("Variable " + key + " not found");
            }

            // The key is put back with a null value instead of staying removed.
            context.put(key, null);

        }

        context.execute();

    }

}
