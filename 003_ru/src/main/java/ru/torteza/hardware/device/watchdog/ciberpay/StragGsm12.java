/*
 * Passes product id 2 to StragGsmApi and reports the model name as Страж GSM 1.2.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

public final class StragGsm12 extends StragGsmApi {

	public StragGsm12() {
		super((short)1003, (short)2);
	}

	@Override
	public final String getModel() {
		return "Страж GSM 1.2";
	}

}
