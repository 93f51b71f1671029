/*
 * Ckno fiscal device: the constructor builds a CknoFiscalController from the inherited file and
 * logger, and detectType probes for the hardware by opening and then closing it.
 */
package ru.torteza.hardware.device.fiscal.ckno;

import java.io.IOException;

import ru.torteza.fcontroller.ckno.CknoFiscalController;
import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.fiscal.AbstractFiscalDevice;

public final class CknoFiscalDevice extends AbstractFiscalDevice {
    private DeviceInfo deviceInfo;

    public CknoFiscalDevice() {
        super();
        // Must happen in the constructor, because every inherited delegating method uses
        // controller.
        controller = new CknoFiscalController(file, logger);
        deviceInfo = new DeviceInfo(DeviceType.CknoFiscalController);
        deviceInfo.setVendor("Ckno");
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        try {
            open();
            return DeviceType.CknoFiscalController;
        } catch (IOException ignored) {
        } finally {
            close();
        }
        throw new NoSuchDeviceException("Устройство: " + DeviceType.CknoFiscalController + " не найдено");
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.CknoFiscalController;
    }
}
