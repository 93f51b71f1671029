/*
 * Checked exception that carries an integer error code alongside the usual message and cause; each
 * constructor sets the code, and getErrorCode returns it unchanged.
 */
package ru.torteza.hardware.epp.stubconsole.driver.handler;

public class ResultException extends Exception {
	private final int errorCode;

	public ResultException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public ResultException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ResultException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ResultException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
