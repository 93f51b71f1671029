package ru.torteza.io;

/**
 * Thrown when the port is held by another program or is already open.
 */
public class PortBusyException extends PortNotOpenException {

	private static final long serialVersionUID = 1L;

	public PortBusyException(final String message) {
		super(message);
	}

	public PortBusyException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PortBusyException(final Throwable cause) {
		super(cause);
	}
}
