/*
 * Base checked exception of the updater. The subclasses shown use only the message and cause
 * forms, so only the boolean constructor below can mark an error global.
 */
package ru.torteza.update.updater.exceptions;

/**
 * An update failed.
 */
public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * False by default; there is no setter, so it changes only through that constructor.
     */
    private boolean globalError;

    public UpdateException() {
    }

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateException(Throwable cause) {
        super(cause);
    }

    /**
     * A global error stops the whole update, not just one file.
     */
    public UpdateException(boolean globalError, String message) {
        super(message);
        this.globalError = globalError;
    }

    public boolean isGlobalError() {
        return globalError;
    }
}
