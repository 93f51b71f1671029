/*
 * Reads an amount from a parameter and stores it as a TransactionSum under "#sum", then continues
 * the context.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SetSum implements ActionElement {


    public static final long serialVersionUID = 0L;

    /**
     * A parameter reference resolved through ActionParams at execute time, not a literal amount.
     */
    private String key;
    private String type;

    public SetSum() {
    }

    public SetSum(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "SetSum{" +
                "key=" + key +
                ", type=" + type +
                '}';
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        // type picks the parse: "units" reads key through getFloatParam and "decimals" through
        // getIntParam, and the argument type selects the matching TransactionSum constructor. Any
        // other type, null included, throws before anything is stored, and the context is not
        // continued.
        if ("units".equals(type)) {
            context.put("#sum", new TransactionSum(ActionParams.getFloatParam(key, context)));
            context.execute();
        } else if ("decimals".equals(type)) {
            context.put("#sum", new TransactionSum(ActionParams.getIntParam(key, context)));
            context.execute();
        } else {
            throw new ExecuteException("Incorrect type of unit: " + type);
        }
    }
}
