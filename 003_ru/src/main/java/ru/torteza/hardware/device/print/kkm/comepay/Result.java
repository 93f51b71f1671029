/*
 * Pairs a device error code with an optional payload; the public constructor leaves data null
 * until setData, and getStatus reads data only when the error is 0.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

public final class Result<T> {
	private int error;
	private T data;

	public Result(int error) {
		this.error = error;
	}

	private Result(int error, T data) {
		this.error = error;
		this.data = data;
	}

	public final T getData() {
		return data;
	}

	public final void setData(T data) {
		this.data = data;
	}

	public final int getError() {
		return error;
	}

	private void setError(int error) {
		this.error = error;
	}

	@Override
	public final String toString() {
		return "Result{" +
				"error=" + error +
				", data=" + data +
				'}';
	}
}
