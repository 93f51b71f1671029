package ru.torteza.app.state;

import java.io.Serializable;

/**
 * Kept in the session: whether the current payment came from a template, so its input screens
 * are skipped.
 */
public class PaymentTemplateState implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean skipInput;

    public boolean isSkipInput() {
        return skipInput;
    }

    public void setSkipInput(boolean skipInput) {
        this.skipInput = skipInput;
    }

    public void reset() {
        skipInput = false;
    }
}
