package ru.torteza.input.model.field.selector.custom;

import java.util.List;

/**
 * Custom data of a selector item that redirects the payment to another service, with the names
 * of the parameters carried over.
 */
public class RedirectCustomData extends CustomData<Short> {

    private static final long serialVersionUID = 1L;

    private final List<String> params;

    public RedirectCustomData(Short service) {
        this(service, null);
    }

    public RedirectCustomData(Short service, List<String> params) {
        this.data = service;
        this.params = params;
    }

    public Short getService() {
        return data;
    }

    public List<String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "RedirectCustomData [service=" + data + ", params=" + params + ']';
    }
}
