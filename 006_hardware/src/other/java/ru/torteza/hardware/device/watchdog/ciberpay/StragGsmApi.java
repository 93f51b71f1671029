/*
 * Wraps a native library that finds a device by vendor and product id and resets its modem;
 * subclasses supply only getName. The static block tries to load the library once, when the class
 * loads, and only logs a failure. A missing library therefore shows up later, when look or
 * resetModem catch the link error and rethrow it as NoSuchDeviceException or IOException. open and
 * close do nothing, so the native calls need no setup order.
 */
package ru.torteza.hardware.device.watchdog.ciberpay;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.DeviceApi;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;

public abstract class StragGsmApi implements DeviceApi {

    static {
        try {
            System.loadLibrary("straggsm");
        } catch (UnsatisfiedLinkError ex) {
            Logger.getLogger("watchdog").warn("Native library straggsm not loaded", ex);
        }
    }

    /**
     * The ids are stored as short and widened to int for the native calls.
     */
    private final short idVendor;
    private final short idProduct;
    private final Logger log;

    public StragGsmApi(short idVendor, short idProduct) {
        this.idVendor = idVendor;
        this.idProduct = idProduct;
        log = Logger.getLogger("watchdog");
    }

    @Override
    public DeviceType look(boolean throwOnNotFound) throws NoSuchDeviceException {
        try {
            // The native probe runs only when throwOnNotFound is true, and a found device yields
            // null rather than a DeviceType.
            if (throwOnNotFound && !lookNative(idVendor, idProduct))
                throw new NoSuchDeviceException();

            return null;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ex) {
            throw new NoSuchDeviceException(ex);
        }
    }

    public abstract String getName();

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.StragGSM;
    }

    @Override
    public void open() throws IOException {}

    @Override
    public void close() {}

    public void resetModem() throws IOException {
        try {
            resetModemNative(idVendor, idProduct);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ex) {
            throw new IOException(ex);
        }
    }

    private native boolean lookNative(int idVendor, int idProduct);

    private native void resetModemNative(int idVendor, int idProduct) throws IOException;
}
