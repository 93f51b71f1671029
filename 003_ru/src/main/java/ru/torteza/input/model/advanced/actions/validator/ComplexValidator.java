package ru.torteza.input.model.advanced.actions.validator;

import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;

/**
 * Base of the validating actions: the check picks an action by its result ("success", "error"
 * ...) from the action map and runs its sequence.
 */
public abstract class ComplexValidator implements ActionElement {

    public static final long serialVersionUID = 0L;

    protected ActionMap actionMap;

    public ActionMap getActionMap() {
        return actionMap;
    }

    public void setActionMap(ActionMap actionMap) {
        this.actionMap = actionMap;
    }
}
