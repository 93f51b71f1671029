/*
 * Being a PortNotOpenException, and so an IOException, it is caught by handlers for either; its
 * constructors only pass their arguments up.
 */
package ru.torteza.io;

/**
 * Thrown when the port's device does not exist.
 */
public class PortNotExistException extends PortNotOpenException {

	private static final long serialVersionUID = 1L;

	public PortNotExistException(final String message) {
		super(message);
	}

	public PortNotExistException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PortNotExistException(final Throwable cause) {
		super(cause);
	}
}
