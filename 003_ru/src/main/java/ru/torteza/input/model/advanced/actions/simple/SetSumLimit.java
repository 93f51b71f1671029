/*
 * Reads an amount from a parameter and stores it as a TransactionSum under a key chosen by target,
 * then continues the context. Four target names map to fixed "#sum-..." keys, and any other target
 * string is itself used as the context key.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.ExecuteException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SetSumLimit implements ActionElement {

    public static final long serialVersionUID = 0L;

    private String key;
    private String type;
    /**
     * For example "max-deposit" is stored as "#sum-deposit-max", while "limit" is stored under
     * "limit" unchanged.
     */
    private String target;

    public SetSumLimit() {
    }

    public SetSumLimit(String key, String type, String target) {
        this.key = key;
        this.type = type;
        this.target = target;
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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "SetSumLimit{" +
                "key=" + key +
                ", type=" + type +
                ", target=" + target +
                '}';
    }


    @Override
    public void execute(ActionContext context) throws ExecuteException {

        // getSum runs inside the chosen branch, so an unknown unit type throws before any value is
        // put and before the context continues.
        if ("min".equals(target)) {
            context.put("#sum-min", getSum(context));
        } else if ("max".equals(target)) {
            context.put("#sum-max", getSum(context));
        } else if ("max-deposit".equals(target)) {
            context.put("#sum-deposit-max", getSum(context));
        } else if ("min-limit".equals(target)) {
            context.put("#sum-min-limit", getSum(context));
        } else {
            // No prefix is added here, so a target of "#sum" writes to the same key that SetSum
            // uses.
            context.put(target, getSum(context));
        }
        context.execute();
    }

    /**
     * "units" parses key as a float and "decimals" as an int; anything else, null included, throws
     * ExecuteException.
     */
    private TransactionSum getSum(ActionContext context) throws ExecuteException {
        if ("units".equals(type)) {
            return new TransactionSum(ActionParams.getFloatParam(key, context));
        } else if ("decimals".equals(type)) {
            return new TransactionSum(ActionParams.getIntParam(key, context));
        } else {
            throw new ExecuteException("Incorrect type of unit: " + type);
        }
    }
}
