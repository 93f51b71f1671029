package ru.torteza.pos.upos;

/**
 * The answer of the UPOS program could not be parsed.
 */
public class UposParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public UposParserException(String message) {
        super(message);
    }

    public UposParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public UposParserException(Throwable cause) {
        super(cause);
    }
}
