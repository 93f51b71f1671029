/*
 * Checked exception that PinEntryProcessor throws when PIN entry ends with no result because of
 * cancel codes 2 or 5 or an interrupted wait.
 */
package ru.torteza.pincode;

/**
 * Signals, that PINCODE entry was bypassed.
 */
public class PinEntryBypassedException extends Exception {
	private static final long serialVersionUID = 1L;

	public PinEntryBypassedException() {
      }

    public PinEntryBypassedException(String message) {
        super(message);
    }

    public PinEntryBypassedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PinEntryBypassedException(Throwable cause) {
        super(cause);
    }
}
