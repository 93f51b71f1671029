package ru.torteza.pincode;

/**
 * This error signals not user problems, but real device unavailibility.
 */
public class PinpadMalfunctionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by PinEntryProcessor for timeout, IO, authorization and unknown error codes, and for
	 * IllegalStateException during entry.
	 */
	public PinpadMalfunctionException() {
    }

    public PinpadMalfunctionException(String message) {
        super(message);
    }

    public PinpadMalfunctionException(String message, Throwable cause) {
        super(message, cause);
    }

    public PinpadMalfunctionException(Throwable cause) {
        super(cause);
    }

}
