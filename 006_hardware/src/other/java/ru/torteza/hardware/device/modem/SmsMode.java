/*
 * Two SMS formats, each with the integer code getCode returns.
 */
package ru.torteza.hardware.device.modem;

public enum SmsMode {
	Text(1), PDU(0);
	private final int code;

	SmsMode(int code) {this.code = code;}

	public int getCode() {return code;}
}
