package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

/**
 * Сканер штрих-кодов Metrologic
 *
 * Сканер штрих-кода Metrologic. Используется последовательный порт связи.
 * Скорость работы сканера подбирается автоматически.
 *
 */
public class MetroLogicApi implements SerialDeviceApi {
    /**
     * Описание скоростей: предпочтительные (true) и остальные (false).
     */
    private final Map<Boolean, SerialParams[]> serialParams;
    private final SerialPort port;
    private final Logger log;

    public MetroLogicApi(SerialPort port) {
        this.port = port;
        this.serialParams = new HashMap<>();
        // The preferred group holds only 9600 8N1, so look(true) probes a single speed.
        // look(false) tries the other four in the order listed here.
        serialParams.put(Boolean.TRUE,
                new SerialParams[]{new SerialParams(9600, DataBits.Eight,
                            StopBits.One, Parity.None)
                });
        serialParams.put(Boolean.FALSE,
                new SerialParams[]{new SerialParams(4800, DataBits.Eight,
                            StopBits.One, Parity.None),
                            new SerialParams(19200, DataBits.Eight,
                            StopBits.One, Parity.None), new SerialParams(57600,
                            DataBits.Eight, StopBits.One, Parity.None),
                            new SerialParams(38400, DataBits.Eight,
                            StopBits.One, Parity.None)
                });
        // This shares the "barcode" logger with the scanner drivers. Turning additivity off keeps
        // its messages out of parent appenders.
        log = Logger.getLogger("barcode");
        log.setAdditivity(false);
    }

    /**
     * Возвращает массив поддерживаемых параметров
     *
     * @return массив параметров
     */
    @Override
    public SerialParams[] getAvailableParameters() {
        // The preferred parameters are passed first, ahead of the remaining ones.
        return (SerialParams[]) ArrayUtils.arrayMerge(serialParams.get(true),
                serialParams.get(false));
    }

    /**
     *
     * Ищет сканер на порту: перебирает параметры порта, отправляет на сканер
     * команду и ожидает в ответ один байт ACK (6) или NAK (21).
     *
     * @param preffered перебирать предпочтительные параметры порта (true) или
     * остальные (false)
     * @return вернет null если устройство поддерживается, в противном случае
     * будет выброшено исключение NoSuchDeviceException
     * @throws NoSuchDeviceException если устройство не поддерживается данным
     * драйвером
     */
    @Override
    public DeviceType look(boolean preffered) throws NoSuchDeviceException {
        // A failure at one speed is only logged, and the loop moves on to the next set. The
        // finally block closes the port after every attempt, including the one that returns.
        for (SerialParams pd : serialParams.get(preffered)) {
            try {
                log.info(port.getName() + " search metrologic scanner: " + pd);
                port.putParams(pd);
                port.open();
                port.write(new byte[]{(byte) 2, (byte) 57, (byte) 57, (byte) 57, (byte) 57,
                    (byte) 57, (byte) 57, (byte) 3});
                int res = port.readByte();
                // This speed is accepted only for a single ACK or NAK byte with nothing else
                // pending. Any extra bytes in the buffer reject it.
                if ((res == 6 || res == 21)
                        && port.avaliable()
                        == 0) {
                    // The same command is sent again before returning. Success is reported as
                    // null, not as a device type.
                    port.write(new byte[]{(byte) 2, (byte) 57, (byte) 57, (byte) 57, (byte) 57,
                        (byte) 57, (byte) 57, (byte) 3});
                    return null;
                } else {
                    port.close();
                }
            } catch (Exception ex) {
                log.error(port.getName() + " Not found");
            } finally {
                port.close();
            }
        }
        // This is reached only after every parameter set in the chosen group has failed.
        throw new NoSuchDeviceException("Device on port " + port.getName()
                + " is not " + getDeviceType());
    }

    /**
     * Возвращает тип устройства
     *
     * @return вернет {@code DeviceType.MetrologicScanner}
     * @see DeviceType
     */
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MetrologicScanner;
    }

    /**
     * Выполняет открытие устройства (порта связи с устройством)
     *
     * @throws IOException
     */
    @Override
    public void open() throws IOException {
        port.open();
    }

    /**
     * Выполняет закрытие устройства (порта связи с устройством)
     */
    @Override
    public void close() {
        port.close();
    }
}
