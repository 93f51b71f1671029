package ru.torteza.hardware.device.print.connection;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;

/**
 * Класс неизвестного (не поддерживаемого) устройства
 */
public final class UnsupportedPrinterDevice implements PrinterDevice {

    private PrinterApi printerApi;
    private DeviceType deviceType;
    private Logger logger;

    /**
     * Device
     *
     * @param api тип API устройства
     * @param deviceType тип устройства
     */
    private UnsupportedPrinterDevice(PrinterApi api, DeviceType deviceType) {
        // Unlike the port-based devices, a null api is rejected here.
        if (api == null) {
            throw new IllegalArgumentException("Нуждаюсь в api");
        }
        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }

        this.logger = Logger.getLogger("print");
        this.logger.setAdditivity(false);

        this.printerApi = api;
        this.deviceType = deviceType;
    }

    /**
     * Open and close do nothing, since this device holds no port.
     */
    @Override
    public final void open() throws IOException {
    }

    @Override
    public final void close() {
    }

    /**
     * Всегда сообщает, что устройство не обнаружено
     *
     * @throws NoSuchDeviceException всегда
     */
    @Override
    public final DeviceType detectType(boolean dummy) throws NoSuchDeviceException {
        // Detection always fails whatever the flag, so this device is never reported as found.
        throw new NoSuchDeviceException();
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
     * Возвращает тип устройства
     *
     * @return тип устройства
     */
    @Override
    public final DeviceType getType() {
        return deviceType;
    }

    @Override
    public final Port getPort() {
        // Throws instead of returning null. Callers that ask every PrinterDevice for its port must
        // expect this exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
