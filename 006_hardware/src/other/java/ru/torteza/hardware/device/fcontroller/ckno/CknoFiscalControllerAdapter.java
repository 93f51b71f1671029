/*
 * Wraps a CknoFiscalController as a fiscal controller adapter with a fixed device type and vendor
 * info, and detects the device by trying to open it and closing it again on every outcome.
 */
package ru.torteza.hardware.device.fcontroller.ckno;

import java.io.IOException;

import ru.torteza.fcontroller.ckno.CknoFiscalController;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.fcontroller.FiscalControllerAdapter;

public class CknoFiscalControllerAdapter extends FiscalControllerAdapter {

    private DeviceInfo deviceInfo;

    public CknoFiscalControllerAdapter() {
        this.controller = new CknoFiscalController(dataFile, logger);
        deviceInfo = new DeviceInfo(DeviceType.CknoFiscalController);
        deviceInfo.setVendor("Ckno");
    }

    @Override
    public DeviceInfo getInfo() {
        return deviceInfo;
    }

    @Override
    public DeviceType look(boolean auto) throws NoSuchDeviceException {
        try {
            open();
            // The auto flag is not consulted; a successful open alone counts as the device being
            // found.
            return getDeviceType();
        } catch (IOException e) {
        } finally {
            // Runs on both outcomes, so a probe never leaves the controller open.
            close();
        }
        // Reached only when open throws IOException, which is dropped in favour of
        // NoSuchDeviceException.
        throw new NoSuchDeviceException("Устройство: " + getDeviceType() + " не найдено");
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.CknoFiscalController;
    }
}
