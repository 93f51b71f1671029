/*
 * USB transport for a PrinterApi. open() and close() delegate to the UsbPort. look() opens the
 * port, reads the model ID to decide the device type and closes the port again.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.usb.UsbPort;

public class UsbPrinterApi implements PrinterDeviceApi {

    protected UsbPort port;
    protected PrinterApi api;
    protected DeviceType deviceType;
    protected Logger log;

    public UsbPrinterApi(UsbPort port, PrinterApi api, DeviceType deviceType) {
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в UsbPort");
        if (api == null)
            throw new IllegalArgumentException("Нуждаюсь в api");
        if (deviceType == null)
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        this.port = port;
        this.api = api;
        this.deviceType = deviceType;
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    @Override
    public PrinterApi getEquipmentApi() {
        return api;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Only a preferred lookup probes the device. A non-preferred call goes straight to the
        // exception at the end.
        if (preferred) try {
            port.open();
            int modelId = api.getModelId();
            log.info(String.format("Printer ID: 0x%02x", modelId));
            // IDs 0 and 0x75 raise NoSuchDeviceException, which the catch swallows, so the caller
            // gets the final "not found" exception. IDs 0x5D/0x5E map to CustomVkp80, 0x93/0xA8 to
            // CustomTg2480 and 0x51 to CitizenCTS2000. Other IDs keep the constructor's type, and
            // a status read must still succeed.
            if (modelId == 0) {
                throw new NoSuchDeviceException();
            }
            if (modelId == 0x5D || modelId == 0x5E) {
                deviceType = DeviceType.CustomVkp80;
            } else if (modelId == 0x75) {
                log.debug("api.getModel();" + api.getModel());
                throw new NoSuchDeviceException();
            }
            else if (modelId == 0x93) {
                deviceType = DeviceType.CustomTg2480;
            }
            else if (modelId == 0xA8) {
                deviceType = DeviceType.CustomTg2480;
            }
            else if (modelId == 0x51) {
                deviceType = DeviceType.CitizenCTS2000;
            }
            api.getStatus();
            DeviceType deviceType1 = deviceType;
            return deviceType1;
        } catch (Exception e) {
            /* silent */
        } finally {
            // The port is closed even after a successful lookup, so open() is needed before
            // printing.
            port.close();
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public Port getPort() {
        return port;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }
}
