/*
 * Checked exception type, separate from IOException, carrying an optional message and cause
 * through the standard Throwable constructors.
 */
package ru.torteza.hdw.proto.essp;

public class eSSPException extends Exception {
    private static final long serialVersionUID = 1L;

    public eSSPException(Throwable cause) {
        super(cause);
    }

    public eSSPException(String message, Throwable cause) {
        super(message, cause);
    }

    public eSSPException(String message) {
        super(message);
    }

    public eSSPException() {
    }

}
