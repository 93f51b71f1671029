/*
 * Finds which printer is attached to a USB port and gives that printer's API access to the port.
 * detectType opens the port, reads a model id through the API, may replace the device type, checks
 * that two status requests succeed, and always closes the port. Any failure is reported as a
 * NoSuchDeviceException that names the port. open and close pass straight through to the port.
 */
package ru.torteza.hardware.device.print.connection;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.usb.UsbPort;

/**
 * Вскрываемое устройство, использующее USB порт
 */
public class UsbPrinterDevice implements PrinterDevice {

    private UsbPort usbPort;
    protected PrinterApi printerApi;
    /**
     * Replaced by detectType when the model id matches a known value, and read by getType.
     */
    private DeviceType deviceType;
    protected Logger logger;

    /**
     * Device
     *
     * @param connection USB-порт, через который подключено
     * устройство
     * @param api тип API устройства
     */
    public UsbPrinterDevice(UsbPort connection, PrinterApi api, DeviceType deviceType) {
        if (connection == null) {
            throw new IllegalArgumentException("Нуждаюсь в UsbPort");
        }
        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }

        this.usbPort = connection;
        this.printerApi = api;
        this.deviceType = deviceType;

        this.logger = Logger.getLogger("print");
        this.logger.setAdditivity(false);
    }

    /**
     * Возвращает API устройства
     *
     * @return API устройства
     */
    @Override
    public final PrinterApi getApi() {
        return printerApi;
    }

    /**
     * Опрашивает принтер и определяет тип устройства
     *
     * @return тип устройства
     * @throws NoSuchDeviceException если устройство не удалось опознать
     */
    @Override
    public DeviceType detectType(boolean dummy) throws NoSuchDeviceException {
        // When the flag is false, detection fails without opening the port.
        if (!dummy) {
            throw new NoSuchDeviceException("Устройство на порте " + usbPort.getName() + " не является " + deviceType);
        }

        try {
            usbPort.open();
            int id = printerApi.getModelId();
            // The id is printed as at least two lowercase hex digits, so 0x5D logs as "0x5d".
            logger.info(String.format("Printer ID: 0x%02x", id));

            if (id == 0) {
                throw new NoSuchDeviceException("Устройство на порте " + usbPort.getName() + " не является " + deviceType);
            }

            // An id not matched here keeps the constructor type and still goes on to the status
            // checks.
            if (id == 0x5D || id == 0x5E) { // 93 94
                deviceType = DeviceType.CustomVkp80;
            } else if (id == 0x75) { // 117
                logger.debug("api.getModel();" + printerApi.getModel());
                // This exception is caught below and thrown again with the port name in its
                // message.
                throw new NoSuchDeviceException();
            } else if (id == 0x93) { // Custom TG2480
                deviceType = DeviceType.CustomTg2480;
            } else if (id == 0xa8) { // Custom TG2480
                deviceType = DeviceType.CustomTg2480;
            } else if (id == 0x51) {
                deviceType = DeviceType.CitizenCTS2000;
            }

            // Both status requests must finish without an exception, or detection fails.
            printerApi.getStatus();
            printerApi.getStatus();

            return deviceType;
        } catch (Exception e) {
            // Every exception, including the ones thrown above, becomes a single
            // NoSuchDeviceException, so callers see only this type.
            throw new NoSuchDeviceException("Устройство на порте " + usbPort.getName() + " не является " + deviceType);
        } finally {
            // The port is closed even after success, so open() is needed before printing.
            usbPort.close();
        }
    }

    @Override
    public final DeviceType getType() {
        return deviceType;
    }

    @Override
    public final Port getPort() {
        return usbPort;
    }

    @Override
    public void open() throws IOException {
        usbPort.open();
    }

    @Override
    public void close() {
        usbPort.close();
    }
}
