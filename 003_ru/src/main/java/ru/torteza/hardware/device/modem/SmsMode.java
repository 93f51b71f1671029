/*
 * Two SMS modes, each with a numeric code: Text 1, PDU 0.
 */
package ru.torteza.hardware.device.modem;

public enum SmsMode {
    Text(1), PDU(0);

    private final int code;

    SmsMode(int code) {
	this.code = code;
    }

    public final int getCode() {
	return code;
    }
}
