package ru.torteza.gui.screen;

/**
 * Form field known by a string id.
 */
public abstract class IdentityFormField implements FormField {

    protected final String id;

    public IdentityFormField(String id) {
        this.id = id;
    }
}
