/*
 * Serial-port transport for a PrinterApi. It holds the port, the device type and a table of
 * candidate serial settings. open() applies a setting only when exactly one explicit setting was
 * supplied. look() walks the candidate settings in order, asking the equipment API for the model
 * ID to pick the device type. getAvailableParameters() merges both groups of settings with the
 * first-tried group leading.
 */
package ru.torteza.hardware.device.print.posprinter.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.Port;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class SerialPrinterApi implements PrinterDeviceApi, SerialDeviceApi {

    protected SerialPort serialPort;
    /**
     * Key true holds the settings tried first and key false holds the further fallbacks. The
     * constructor always fills both keys.
     */
    protected Map<Boolean, SerialParams[]> serialParams;
    protected PrinterApi api;
    protected DeviceType deviceType;
    protected Logger log;

    public SerialPrinterApi(SerialPort serialPort, SerialParams[] sp, PrinterApi api, DeviceType deviceType) {
        if (serialPort == null)
            throw new IllegalArgumentException("Нуждаюсь в connection");
        if (api == null)
            throw new IllegalArgumentException("Нуждаюсь в api");
        if (deviceType == null)
            throw new IllegalArgumentException("Нуждаюсь в deviceType");
        log = Logger.getLogger("print");
        log.setAdditivity(false);
        this.serialPort = serialPort;
        serialParams = new HashMap<>();
        // With no settings supplied, 9600 baud 8N1 goes first, followed by ten fallbacks over
        // several baud rates with no, even or mark parity. Supplied settings all go under true,
        // and false gets an empty array.
        if (sp == null) {
            serialParams.put(true, new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)});
            serialParams.put(false, new SerialParams[]{
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.Even),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Even),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.Even),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.Mark)});
            log.debug("Скорости ком-порта не заданы. Использую скорости по умолчанию");
        } else {
            serialParams.put(true, sp);
            serialParams.put(false, new SerialParams[0]);
        }
        this.api = api;
        this.deviceType = deviceType;
    }

    @Override
    public void open() throws IOException {
        // Defaults, or several explicit settings, are not applied here. The port then opens with
        // whatever parameters were last put on it, for example by look().
        if (serialParams.get(true).length == 1 && serialParams.get(false).length == 0) {
            serialPort.putParams(serialParams.get(true)[0]);
        }
        serialPort.open();
        // Flow control is switched off after every open.
        serialPort.setFlow(Flow.None);
    }

    @Override
    public void close() {
        serialPort.close();
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return (SerialParams[]) ArrayUtils.arrayMerge(
                serialParams.get(true),
                serialParams.get(false)
        );
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // This device type is never probed and always reports "not found".
        if (deviceType == DeviceType.CitizenCbm1000) {
            throw new NoSuchDeviceException(
                    "Устройство на порте " + serialPort.getName() +
                            " не является " + getDeviceType());
        }
        // Each candidate setting is put on the port, the port is opened and the model ID is read.
        // An ID of 0 or 0x75 moves to the next setting. IDs 0x5D/0x5E map to CustomVkp80,
        // 0x93/0xA8 to CustomTg2480 and 0x5F to SnbcT080. Any other nonzero ID keeps the
        // constructor's type. Two status reads must succeed before returning. Any exception
        // silently moves on to the next setting.
        for (SerialParams params : getAvailableParameters()) {
            try {
                serialPort.putParams(params);
                serialPort.open();
                int modelId = api.getModelId();
                log.info(String.format("Printer ID: 0x%02x", modelId));
                DeviceType dt = null;
                if (modelId == 0 || modelId == 0x75) {
                    serialPort.close();
                    continue;
                } else if (modelId == 0x5D || modelId == 0x5E) {
                    deviceType = DeviceType.CustomVkp80;
                } else if (modelId == 0x93) {
                    deviceType = DeviceType.CustomTg2480;
                } else if (modelId == 0xA8) {
                    deviceType = DeviceType.CustomTg2480;
                } else if (modelId == 0x5F) {
                    deviceType = DeviceType.SnbcT080;
                }
                api.getStatus();
                api.getStatus();
                DeviceType deviceType1 = deviceType;
                return deviceType1;
            } catch (Exception e) {
                /* silent */
            } finally {
                // The port is closed on every path, including success, so callers must call open()
                // before using the printer.
                serialPort.close();
            }
        }
        // Reached only after every candidate setting failed or was rejected.
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public PrinterApi getEquipmentApi() {
        return api;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public Port getPort() {
        return serialPort;
    }
}
