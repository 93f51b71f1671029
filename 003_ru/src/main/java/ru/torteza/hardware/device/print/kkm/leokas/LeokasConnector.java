package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayConcat;

/**
 * Detects the LeoKas printer by trying serial settings until a status read succeeds.
 */
public final class LeokasConnector implements SerialDevice {

    /**
     * The TRUE key holds only 115200 baud. The FALSE key holds the other four rates, which are
     * tried in the listed order.
     */
    private final Map<Boolean, SerialParams[]> portParams;
    private final SerialPort port;
    private final LeoKasDevice protocol;

    public LeokasConnector(SerialPort port) {
        this.port = port;
        this.protocol = new LeoKasDevice(port);
        portParams = new HashMap<>();
        portParams.put(Boolean.TRUE, new SerialParams[] {
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
        portParams.put(Boolean.FALSE, new SerialParams[] {
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(57600, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None)
        });
    }

    /**
     * Вернуть возможные параметры порта для принимающего оборудования
     *
     * @return - возможные конфигурации последовательного подключения
     */
    @Override
    public final SerialParams[] getSerialParams() {
        // The combined list has five entries: 115200 first, then 9600, 57600, 38400 and 19200.
        return ArrayConcat.concatenate(new SerialParams[][] {portParams.get(Boolean.TRUE), portParams.get(Boolean.FALSE)});
    }

    /**
     * Определить присутствие устройства на порту
     *
     * @param isOptimizedSearch - выбор оптимизированного режима поиска
     * @throws ru.torteza.hardware.api.NoSuchDeviceException если устройство не найдено
     */
    @Override
    public final DeviceType detectType(boolean isOptimizedSearch) throws NoSuchDeviceException {
        // An optimized search tries only 115200. A full search tries only the other four rates and
        // never 115200.
        for (SerialParams serialParams : portParams.get(isOptimizedSearch)) {
            try {
                // The rate is applied before openPort on every attempt.
                port.putParams(serialParams);
                protocol.openPort();
                protocol.readStatus();
                // The first status read that does not throw ends the search.
                return null;
            } catch (IOException ignore) {
                // ignore. reject port params
            } finally {
                // The port is closed after every attempt, even a successful one, so open() is
                // needed before use.
                protocol.closePort();
            }
        }
        // This is reached only when every rate in the chosen set failed with IOException. Other
        // exceptions propagate out of the loop.
        throw new NoSuchDeviceException("Устройство на порту " + port.getName()
                                                                 + " не является " + DeviceType.LeokasPrinter);
    }

    /**
     * Вернуть тип устройства, являющийся обработчиком данного сопряжения
     *
     * @return - тип устройства, работающего с данным сопряжением
     */
    @Override
    public final DeviceType getType() {
        return DeviceType.LeokasPrinter;
    }

    /**
     * Открыть порт и подготоваить сопряжение к работе
     *
     * @throws IOException при ошибках открытия порта
     */
    @Override
    public final void open() throws IOException {
        protocol.openPort();
    }

    /**
     * Закрыть порт и завершить работу сопряжения
     */
    @Override
    public final void close() {
        protocol.closePort();
    }

}
