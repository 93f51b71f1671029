/*
 * Screen description listing field names and a message, each omitted from JSON when null; the
 * default type is confirm and the other constructor takes any type.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfirmScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private List<String> fields;
    private String message;

    public ConfirmScreenDescription() {
        super("confirm");
    }

    public ConfirmScreenDescription(String type) {
        super(type);
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show here and in toString.
     */
    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ConfirmScreenDescription{" + "fields=" + fields + ", message=" + message + "} " + super.toString();
    }
}
