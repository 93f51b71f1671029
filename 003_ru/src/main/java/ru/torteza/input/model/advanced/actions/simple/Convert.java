/*
 * Rewrites a context variable's value from one number base to another and continues the action
 * chain; both the value and its title are replaced with the result.
 */
package ru.torteza.input.model.advanced.actions.simple;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

/**
 * Конвертация значения из одной системы исчисления в другую
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Convert implements ActionElement {

    public static final long serialVersionUID = 0l;

    private String key;

    private Integer from;

    private Integer to;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getTo() {
        return to;
    }

    public void setTo(Integer to) {
        this.to = to;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {

        if (key == null) {
            throw new ExecuteException("Parameter 'key' is not set");
        }

        // from and to are radixes for Integer.parseInt and Integer.toString; all three parameters
        // are required.
        if (from == null) {
            throw new ExecuteException("Parameter 'from' is not set");
        }

        if (to == null) {
            throw new ExecuteException("Parameter 'to' is not set");
        }

        Object obj;
        InputElement ie;
        if ((obj = context.get(key)) instanceof InputElement) {
            if ((ie = (InputElement) obj).getValue() == null) {
                // A null value ends the action without calling context.execute, so the chain does
                // not continue past it.
                return;
            }
        } else {
            throw new ExecuteException("Element " + key + " is not InputElement");
        }

        try {

            // "ff" with from 16 and to 10 gives "255"; digits invalid for the base or values
            // outside int range raise NumberFormatException, rethrown below as ExecuteException.
            String res = Integer.toString(Integer.parseInt(ie.getValue(), from), to);

            ie.setValue(res);
            ie.setValueTitle(res);

            context.put(ie.getKey(), ie);

            // Inside the try, so exceptions from later actions in the chain are also wrapped in
            // ExecuteException.
            context.execute();

        } catch (Exception ex) {
            throw new ExecuteException(ex);
        }


    }

}
