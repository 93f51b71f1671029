/*
 * Finds which printer is attached to a serial port and gives that printer's API access to the
 * port. The constructor builds a map of port settings: entry true holds the settings that must be
 * tried, and entry false holds the extra settings that are tried only when no settings were passed
 * in. detectType tries each setting in turn: it puts the setting on the port, opens it, asks the
 * API for a model id and two statuses, and may replace the device type. The port is closed after
 * each try, so open() must be called afterwards to use the printer.
 */
package ru.torteza.hardware.device.print.connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

/**
 * Вскрываемое устройство, использующее последовательный порт
 */
public class SerialPrinterDevice implements SerialDevice, PrinterDevice {

    /**
     * Shared by open, close and detectType. detectType leaves on it the last settings it tried.
     */
    protected SerialPort serialPort;
    /**
     * В дополнение к SerialParams существует состояние обязательное (параметры,
     * задаваемые явно) и необязательное (параметры, вскрываемые
     * автоматически).
     */
    protected Map<Boolean, SerialParams[]> portParams;
    protected PrinterApi printerApi;
    /**
     * Starts as the constructor value and is replaced by detectType when the model id matches a
     * known value.
     */
    private DeviceType deviceType;
    protected Logger logger;

    /**
     * Device
     *
     * @param connection Последовательный порт, через который подключено
     * устройство.
     * @param params значения скоростей, необходимые для вскрытия. null -
     * значит скорости по умолчанию
     */
    public SerialPrinterDevice(SerialPort connection, SerialParams[] params, PrinterApi api, DeviceType deviceType) {
        if (connection == null) {
            throw new IllegalArgumentException("Нуждаюсь в connection");
        }

        if (deviceType == null) {
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        }

        // Every printer device uses the logger named "print". With additivity off, its messages do
        // not also go to the parent log4j appenders.
        this.logger = Logger.getLogger("print");
        this.logger.setAdditivity(false);

        serialPort = connection;
        portParams = new HashMap<Boolean, SerialParams[]>();

        // Если скорости для вскрытия не указаны, то берём все скорости по-умолчанию.
        // Скорости по-умолчанию включают все три возможных вида четности.
        if (params == null) {
            // With no settings passed in, the must-try list is 9600 baud, 8 data bits, 1 stop bit,
            // no parity. getSerialParams puts it first, so detection starts there.
            portParams.put(true, new SerialParams[]{
                        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
                    });
            // The ten extra settings cover no parity at four more speeds, even parity at five
            // speeds and mark parity at 57600, which makes 11 tries in all.
            portParams.put(false, new SerialParams[]{
                        new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
                        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
                        new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even),
                        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even),
                        new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even),
                        new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even),
                        new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark),});

            logger.debug("Скорости ком-порта не заданы. Использую скорости по умолчанию");
        } //Иначе берём только скорости из params
        else {
            // The optional list is left empty so that open() can apply a single supplied setting.
            // An empty params array leaves nothing to try, and detectType then fails at once.
            portParams.put(true, params);
            portParams.put(false, new SerialParams[]{});
        }

        this.printerApi = api;
        this.deviceType = deviceType;
    }

    @Override
    public void open() throws IOException {
        // Settings are put on the port only when exactly one must-try setting and no extra ones
        // exist. For example, passing one setting puts it on the port. With the defaults (1 + 10)
        // or with two supplied settings, the port opens with whatever settings it already holds.
        if (portParams.get(true).length == 1
                && portParams.get(false).length == 0) {
            serialPort.putParams(portParams.get(true)[0]);
        }
        serialPort.open();
        // Flow control is switched off after the port is opened.
        serialPort.setFlow(Flow.None);
    }

    @Override
    public void close() {
        serialPort.close();
    }

    @Override
    public final SerialParams[] getSerialParams() {
        // Must-try settings come before the extra ones, and this order is the order detectType
        // uses.
        return ArrayConcat.concatenate(portParams.get(true), portParams.get(false));
    }

    /**
     * Перебрать все известные скорости, открыть порт и получить статус по
     * каждой такой скорости.
     */
    @Override
    public DeviceType detectType(boolean allowDifferentType) throws NoSuchDeviceException {
        // This type is rejected before the port is touched, so no setting is ever tried for it.
        if (deviceType == DeviceType.CitizenCbm1000) {
            throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + deviceType);
        }
        for (SerialParams params : getSerialParams()) {
            try {
                // The candidate setting is put on the port before opening it, so each try talks at
                // that speed and parity.
                serialPort.putParams(params);
                serialPort.open();
                int id = printerApi.getModelId();
                logger.info(String.format("Printer ID: 0x%02x", id));
                // An id of 0 or 0x75 moves on to the next setting. The finally block still closes
                // the port.
                if (id == 0 || id == 0x75) {
                    continue;
                } else if (id == 0x5D || id == 0x5E) {
                    deviceType = DeviceType.CustomVkp80;
                } else if (id == 0x93) { // Custom TG2480
                    deviceType = DeviceType.CustomTg2480;
                } else if (id == 0xa8) { // Custom TG2480
                    deviceType = DeviceType.CustomTg2480;
                } else if (id == 0x5f) { // SNBC
                    deviceType = DeviceType.SnbcT080;
                }

                // Both status requests must finish without an exception. Any exception from the
                // open, the id or the status calls is caught, and the next setting is tried.
                printerApi.getStatus();
                printerApi.getStatus();

                return deviceType;
            } catch (Exception e) {
            } finally {
                // This runs after every try, including the one that returns, so a detected printer
                // is left with its port closed.
                serialPort.close();
            }
        }

        // Reached when every setting failed or was skipped, or when the list was empty.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + deviceType);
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
        return serialPort;
    }
}
