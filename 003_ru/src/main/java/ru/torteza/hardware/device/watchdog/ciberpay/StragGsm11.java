/*
 * Passes product id 3 to StragGsmApi and reports the model name as Страж GSM 1.1.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

public final class StragGsm11 extends StragGsmApi {

	public StragGsm11() {
		super((short)1003, (short)3);
	}

	@Override
	public final String getModel() {
		return "Страж GSM 1.1";
	}

}
