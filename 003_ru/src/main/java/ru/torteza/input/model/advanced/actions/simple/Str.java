/*
 * Builds a text input element either from a format with variables or by joining two arguments,
 * stores it under resultKey and continues. arg1, arg2, operation, resultKey, resultTitle and flags
 * come from BiArgumentsAction.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Str extends BiArgumentsAction {

    public static final long serialVersionUID = 0L;

    private String format;

    public String getFormat() {
        return format;
    }


    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return "Str{" +
                "arg1=" + arg1 +
                ", arg2=" + arg2 +
                ", operation=" + operation +
                ", resultKey=" + resultKey +
                ", format=" + format +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        String res = "";
        // A non-null format wins, and the two arguments are then not read for the value.
        if (format != null) {
            res = ActionParams.substituteVariables(format, context);
        } else {
            String val1 = ActionParams.getStringParam(this.arg1, context);
            String val2 = ActionParams.getStringParam(this.arg2, context);

            // Only "+" is handled; any other operation leaves res as "", and the element is still
            // stored.
            if ("+".equals(operation)) {
                res = val1 + val2;
            }
        }
        InputElement ie = new InputElement();
        ie.setKey(resultKey);
        ie.setKeyTitle(resultTitle);
        ie.setFlags(flags);
        // The same text fills the original value, the value and the value title.
        ie.setOriginalValue(res);
        ie.setValue(res);
        ie.setValueTitle(res);

        // Both arguments pass through applyVariableFlag even when format produced the value.
        ie = ActionParams.applyVariableFlag(ie, arg1, context);
        ie = ActionParams.applyVariableFlag(ie, arg2, context);
        context.put(resultKey, ie);
        context.execute();
    }
}
