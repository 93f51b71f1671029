/*
 * Marks a damaged downloaded update file as an UpdateException; each constructor passes only
 * message and cause upward, so isGlobalError stays false.
 */
package ru.torteza.update.updater.exceptions;

/**
 * A downloaded update file is damaged.
 */
public class CorruptedFileException extends UpdateException {

    private static final long serialVersionUID = 1L;

    public CorruptedFileException() {
    }

    public CorruptedFileException(String message) {
        super(message);
    }

    public CorruptedFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public CorruptedFileException(Throwable cause) {
        super(cause);
    }
}
