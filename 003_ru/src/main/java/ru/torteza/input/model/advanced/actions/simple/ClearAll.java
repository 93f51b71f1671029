package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Clears every variable of the script (each is put back with a null value, as ClearExcept does
 * for the ones it does not keep), then goes on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClearAll implements ActionElement {

    public static final long serialVersionUID = 0L;

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        for (String name : context.getData().keySet()) {
            context.put(name, null);
        }
        context.execute();
    }

    @Override
    public String toString() {
        return "ClearAll{}";
    }
}
