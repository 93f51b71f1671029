/*
 * Screen description with a key and a message, each null until set and then omitted from JSON; the
 * no-arg constructor gives type price, the other any type passed in.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PriceScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String key;
    private String message;

    public PriceScreenDescription() {
        super("price");
    }

    public PriceScreenDescription(String type) {
        super(type);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Own fields first, followed by the base description's text.
        return "PriceScreenDescription{" + "key=" + key + ", message=" + message + "} " + super.toString();
    }
}
