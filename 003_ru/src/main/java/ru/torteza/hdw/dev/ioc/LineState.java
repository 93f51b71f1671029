/*
 * Line state with integer codes -1 for undefined, 0 for off and 1 for on.
 */
package ru.torteza.hdw.dev.ioc;

public enum LineState {

	STATUS_UNDEFINED(-1),

	STATUS_OFF(0),

	STATUS_ON(1);

	private final int value;

	LineState(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
