/*
 * Immutable outcome of a cash-register command: an integer result, an error flag and a message, as
 * returned by KkmDriver's shift and report methods.
 */
package ru.torteza.hardware.device.print.kkm;

public final class ReportResult {

	private final int result;
	private final boolean error;
	private final String message;

	public ReportResult(int result, boolean error, String message) {
		this.result = result;
		this.error = error;
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}

	public final int getResult() {
		return result;
	}

	public final boolean isError() {
		return error;
	}

	@Override
	public final String toString() {
		// Meant for logs, and prints the message even when it is null.
		return "ReportResult[result=" + result + ",is-error=" + error + ",message=" + message + "]";
	}

}
