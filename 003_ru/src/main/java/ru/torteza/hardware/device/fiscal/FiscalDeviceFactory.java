/*
 * Builds a fiscal device for a DeviceType and writes the given serial number into its device info;
 * only the Ckno type is handled.
 */
package ru.torteza.hardware.device.fiscal;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.fiscal.ckno.CknoFiscalDevice;

public final class FiscalDeviceFactory {
    public static AbstractFiscalDevice create(DeviceType type, String serialNo) {
        AbstractFiscalDevice fiscalController = null;
        // Any other type leaves the result null, and null is returned as is; a null serialNo
        // leaves the serial untouched.
        if (type == DeviceType.CknoFiscalController) {
            fiscalController = new CknoFiscalDevice();
        }
        if (fiscalController != null && serialNo != null) {
            fiscalController.getDeviceInfo().setSerial(serialNo);
        }
        return fiscalController;
    }
}
