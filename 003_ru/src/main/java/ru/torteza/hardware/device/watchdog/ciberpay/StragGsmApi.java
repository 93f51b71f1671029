/*
 * Base class for Strazh GSM USB watchdogs, reached through the native library straggsm. Subclasses
 * supply the product id and the model name. detectType asks the native side whether the device
 * with the stored vendor and product ids is present. resetModem asks the native side to reset the
 * modem. Link errors in these calls are turned into NoSuchDeviceException or IOException.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.Device;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;

public abstract class StragGsmApi implements Device {
	private final short vendorId;
	private final short productId;
	private Logger logger;
	
	static {
		// Runs once, when the class is initialized. If the library cannot be loaded,
		// initialization fails and no subclass instance can be created.
		System.loadLibrary("straggsm");
	}

	public StragGsmApi(short idVendor, short idProduct) {
		this.vendorId = 0x03EB;
		this.productId = idProduct;
		Logger.getLogger("watchdog");
	}
	
	@Override
	public final DeviceType detectType(final boolean preferred) throws NoSuchDeviceException {
		// With preferred false, the device is not probed and null is returned. With preferred
		// true, null is returned only if the native lookup finds the device; otherwise
		// NoSuchDeviceException is thrown.
		try {
			if (preferred)
				if (!lookNative(vendorId, productId))
					throw new NoSuchDeviceException();
			return null;
		} catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
			throw new NoSuchDeviceException(e);
		}
	}

	@Override
	public final DeviceType getType() {
		return DeviceType.StragGSM;
	}
	
	/**
	 * Empty, so the open and close calls around resetModem in StragGsmDevice.reset have no effect.
	 */
	@Override
	public void open() throws IOException {
		// No usage
	}
	
	@Override
	public void close() {
		// No usage
	}
	
	private native boolean lookNative(int vid, int pid);
	
	public abstract String getModel();
	
	/**
	 * Native link errors become IOException, so callers handle the same exception type as for a
	 * failed reset.
	 */
	public final void resetModem() throws IOException {
		try {
			resetModemNative(vendorId, productId);
		} catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
			throw new IOException(e);
		}
	}
	
	private native void resetModemNative(int vid, int pid) throws IOException;
}
