package ru.torteza.app.html.connector.utils;

/**
 * A commission template could not be read or rendered.
 */
public class CommissionRenderException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommissionRenderException(Throwable cause) {
        super(cause);
    }
}
