/*
 * Script step that stops the scenario instead of passing control on.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * Cancels the running scenario (the root context's cancel listener runs).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Cancel implements ActionElement {

    public static final long serialVersionUID = 0L;

    @Override
    public void execute(ActionContext context) {
        // No context.execute() follows, so the chain ends here, unlike steps such as PlaySound
        // that continue after their work.
        context.cancelScript();
    }

    @Override
    public String toString() {
        return "Cancel{}";
    }
}
