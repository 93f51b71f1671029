/*
 * Checked exception of the printer package; each of its four constructors forwards the optional
 * message and cause to Exception unchanged.
 */
package ru.torteza.hdw.dev.printer;

public class PrintException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrintException() {
    }

    public PrintException(String message) {
        super(message);
    }

    public PrintException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintException(Throwable cause) {
        super(cause);
    }
}
