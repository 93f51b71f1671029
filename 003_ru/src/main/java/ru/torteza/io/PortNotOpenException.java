/*
 * IOException subclass, so port open failures reach IOException handlers; PortBusyException and
 * PortNotExistException extend it for two specific causes.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Thrown when a port cannot be opened.
 */
public class PortNotOpenException extends IOException {

	private static final long serialVersionUID = 1L;

	public PortNotOpenException(final String message) {
		super(message);
	}

	public PortNotOpenException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PortNotOpenException(final Throwable cause) {
		super(cause);
	}
}
