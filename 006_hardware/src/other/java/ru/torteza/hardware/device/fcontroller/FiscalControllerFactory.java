/*
 * Maps a device type to a new adapter: only CknoFiscalController yields one, and any other type
 * returns null. A non-null serial number is then stored through the adapter's getInfo(), while a
 * null serial leaves that info untouched.
 */
package ru.torteza.hardware.device.fcontroller;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.fcontroller.ckno.CknoFiscalControllerAdapter;

public class FiscalControllerFactory {

    public static FiscalControllerAdapter CreateFiscalController(DeviceType type, String serialnumber) {
        FiscalControllerAdapter out = null;
        if (type == DeviceType.CknoFiscalController) {
            out = new CknoFiscalControllerAdapter();
        }
        if (out != null) {
            if (serialnumber != null) {
                out.getInfo().setSerial(serialnumber);
            }
        }
        return out;
    }
}
