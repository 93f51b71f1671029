/*
 * Shared configuration for two-argument actions, with execute left to subclasses. Jackson fills
 * the protected fields through the setters, and subclasses can read the fields directly. Nothing
 * here parses or checks them, so a null argument or an unknown operation surfaces only in a
 * subclass.
 */
package ru.torteza.input.model.advanced.actions.simple;

import ru.torteza.input.model.advanced.actions.ActionElement;

/**
 * Base of the actions that combine two arguments (a ${key} reference or a literal) with an
 * operation and put the result under resultKey.
 */
public abstract class BiArgumentsAction implements ActionElement {

    public static final long serialVersionUID = 0L;

    protected String arg1;
    protected String arg2;
    protected String operation;
    /**
     * Null unless set; nothing here checks that a result key is given.
     */
    protected String resultKey;
    protected String resultTitle;
    /**
     * An int, so an unset value reads as 0 rather than null.
     */
    protected int flags;

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String arg2) {
        this.arg2 = arg2;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getResultKey() {
        return resultKey;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    public String getResultTitle() {
        return resultTitle;
    }

    public void setResultTitle(String resultTitle) {
        this.resultTitle = resultTitle;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
