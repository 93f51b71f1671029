/*
 * Immutable pair of the result code and the payload bytes that CommandTransport.readAnswer
 * extracts from a reply frame. The payload array is stored and returned by reference, and may be
 * null or empty.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

import java.util.Arrays;

/**
 * Результат выполнения команды
 */
public final class ProtocolResponse {

	private final int code;

	private final byte[] data;

	public ProtocolResponse(int code, byte[] data) {
		this.code = code;
		this.data = data;
	}

	public final int getCode() {
		return this.code;
	}

	public final byte[] getData() {
		return this.data;
	}

	@Override
	public final String toString() {
		return "Result[code=" + this.code + ",data=" + Arrays.toString(this.data) + "]";
	}
}
