/*
 * Screen description fixed to type commission by both constructors; the no-arg one serves Jackson
 * with the key set later, and a null key is left out of JSON output.
 */
package ru.torteza.input.model.screen.description;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Screen that shows the commission of the sum stored under the key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommissionScreenDescription extends ScreenDescription {

    public static final long serialVersionUID = 0L;

    private String key;

    public CommissionScreenDescription() {
        super("commission");
    }

    public CommissionScreenDescription(String key) {
        super("commission");
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // Own field first, then the base description's text after a space.
        return "CommissionScreenDescription{key=" + key + "} " + super.toString();
    }
}
