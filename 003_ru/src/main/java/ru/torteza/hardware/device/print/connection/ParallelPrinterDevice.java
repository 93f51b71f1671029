package ru.torteza.hardware.device.print.connection;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.parallel.ParallelPort;

/**
 * Вскрываемое устройство, использующее параллельный порт
 */
public final class ParallelPrinterDevice implements PrinterDevice {

    private ParallelPort parallelPort;
    private PrinterApi printerApi;
    private DeviceType deviceType;

    /**
     * Device
     *
     * @param connection Параллельный порт, через который подключено
     * устройство
     * @param api тип API
     */
    public ParallelPrinterDevice(ParallelPort connection, PrinterApi api, DeviceType deviceType) {
        if (connection == null) {
            throw new IllegalArgumentException("Нуждаюсь в ParallelPort");
        }

        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }

        this.parallelPort = connection;
        // Unlike port and deviceType, api is not checked for null here.
        this.printerApi = api;
        this.deviceType = deviceType;
    }

    /**
     * Возвращает API устройства
     *
     * @return API устройства
     */
    @Override
    public final PrinterApi getApi() {
        return this.printerApi;
    }

    /**
     * Осуществляет пробный запрос статуса
     *
     * @return null, если устройство на связи
     * @throws NoSuchDeviceException не удалось обнаружить устройство на линии
     */
    @Override
    public final DeviceType detectType(boolean allowDifferentType) throws NoSuchDeviceException {
        // Success returns null, not a type. This probe neither opens nor closes the port itself,
        // unlike the serial and USB variants.
        try {
            if (this.printerApi.getStatus().isOnline()) {
                return null;
            }
        } catch (IOException e) {
        }

        // Reached when the printer reports offline and also when the status request throws
        // IOException. The exception is discarded, so only this message reaches the caller.
        throw new NoSuchDeviceException("Устройство на порте " + this.parallelPort.getName() + " не является " + this.deviceType);
    }

    /**
     * Возвращает тип устройства
     *
     * @return тип устройства
     */
    @Override
    public final DeviceType getType() {
        return this.deviceType;
    }

    @Override
    public final Port getPort() {
        return this.parallelPort;
    }

    @Override
    public final void open() throws IOException {
        this.parallelPort.open();
    }

    @Override
    public final void close() {
        this.parallelPort.close();
    }
}
