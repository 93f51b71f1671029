/*
 * Adapts the device API to the generic serial-device interface. One Api is bound to the given
 * port. For detection, look tries serial parameter sets until the device answers a status request.
 * The preferred group holds one 115200 baud set, and the other group holds four slower rates.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class LeoApi implements SerialDeviceApi {
    private final SerialPort port;
    /**
     * Keyed by the preferred flag of look; the constructor fills both keys, so get never returns
     * null here.
     */
    private final Map<Boolean, SerialParams[]> serialParams;
    private final Api api;

    public LeoApi(SerialPort port) {
        this.port = port;
        api = new Api(port);
        serialParams = new HashMap<>();
        serialParams.put(true, new SerialParams[] {
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
        serialParams.put(false, new SerialParams[] {
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
        });
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // The preferred set comes first in the merged list.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][] {
                serialParams.get(true),
                serialParams.get(false)});
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        SerialParams[] paramsArr = serialParams.get(preferred);
        for (SerialParams params : paramsArr) {
            try {
                port.putParams(params);
                api.open();
                // Any answer counts as found; an IOException moves on to the next set.
                api.getStatus();
                // Returns null rather than a DeviceType, and finally still closes the port.
                return null;
            } catch (IOException e) {
                // пробуем следующие параметры порта
            } finally {
                api.close();
            }
        }
        // Thrown only after every set in the chosen group has failed.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.LeokasPrinter;
    }

    @Override
    public void open() throws IOException {
        api.open();
    }

    @Override
    public void close() {
        api.close();
    }
}
