/*
 * Exposes a Strazh GSM watchdog as an EventDispatcher by delegating to a StragGsmApi. reset runs
 * the native modem reset between open and close. getDeviceInfo probes the device on every call and
 * reports it either as found or as not found.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.watchdog.EventDispatcher;

public final class StragGsmDevice extends EventDispatcher {
	private StragGsmApi api;
	
	public StragGsmDevice(StragGsmApi api) {
		this.api = api;
	}

	@Override
	public final void reset() throws IOException {
		try {
			api.open();
			api.resetModem();
		} catch (IOException e) {
			throw e;
		} finally {
			api.close();
		}
	}

	@Override
	public final DeviceInfo getDeviceInfo() {
		DeviceInfo dev = null;
		try {
			// Only the exception matters here. A missing device, or missing native code, leads to
			// the catch branch, which adds a not-found marker to the model and sets the port to
			// ---.
			api.detectType(true);
			dev = new DeviceInfo(DeviceType.StragGSM);
			dev.setModel(api.getModel());
			dev.setPort("USB BUS");
			dev.setVendor("CiberPay");
		} catch (NoSuchDeviceException e) {
			dev = new DeviceInfo(DeviceType.StragGSM);
			dev.setModel(api.getModel() + "/"+"Не обнаружен");
			dev.setPort("---");
			dev.setVendor("CiberPay");
		}
		return dev;
	}

}
