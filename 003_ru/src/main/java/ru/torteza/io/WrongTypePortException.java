/*
 * Port exception subtype. Handlers for PortNotOpenException also catch it, and each constructor
 * forwards to the superclass.
 */
package ru.torteza.io;

public class WrongTypePortException extends PortNotOpenException {

	private static final long serialVersionUID = 1L;

	public WrongTypePortException(final String message) {
		super(message);
	}

	public WrongTypePortException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public WrongTypePortException(final Throwable cause) {
		super(cause);
	}
}
