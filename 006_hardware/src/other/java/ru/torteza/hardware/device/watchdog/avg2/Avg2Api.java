package ru.torteza.hardware.device.watchdog.avg2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

/**
 * Client for the Avangard2 watchdog. Every command goes through conn.send, and each method returns
 * the first response byte.
 */
public class Avg2Api implements SerialDeviceApi {

    private SerialPort port;
    private Connection conn;
    private SerialParams[] params;
    private final Logger log;
    public static final int ACK = 0xff;

    public Avg2Api(SerialPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        // The log argument is passed only to Connection; this class writes to the "watchdog"
        // logger.
        this.log = Logger.getLogger("watchdog");
        this.port = port;
        this.conn = new Connection(port, log);
        this.params = new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    /**
     * Открывает порт соединения, понятие открыт/закрыт внутреннее для API и не должно быть заметным пользователю,
     * аналогично с разделением общения на сессии
     *
     * @throws IOException
     */
    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Запускает перезагрузку
     *
     * @return код ошибки
     * @throws IOException
     */
    public int reboot() throws IOException {
        byte[] res = conn.send(0x02, null);
        // Every result reads res[0], so an empty response would throw
        // ArrayIndexOutOfBoundsException.
        return ByteUtils.toByte(res[0]);
    }

    /**
     * Сбрасывает таймер плюс пинг
     *
     * @return код ошибки
     * @throws IOException
     */
    public int pingPc() throws IOException {
        byte[] res = conn.send(0x04, null);
        return ByteUtils.toByte(res[0]);
    }


    public int pcPowerOff() throws IOException {
        byte[] res = conn.send(0x03, null);
        return ByteUtils.toByte(res[0]);
    }

    public int modemPowerOff() throws IOException {
        byte[] res = conn.send(0x07, null);
        return ByteUtils.toByte(res[0]);
    }

    public int modemPowerOn() throws IOException {
        byte[] res = conn.send(0x06, null);
        return ByteUtils.toByte(res[0]);
    }

    public int getState() throws IOException {
        // getState also serves as the probe in look.
        byte[] res = conn.send(0x01, null);
        log.debug(ByteUtils.bytesToHexSpaced(res));
        return ByteUtils.toByte(res[0]);
    }

    /**
     * Метод возвращает набор возможных настроек последовательного интерфейса, которые можно использовать для данного
     * устройства. Вызывающая сторона может сам производить поиск ,либо полагаться на автоопределение.
     *
     * @return массив из пар настроек для устройств
     */
    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    /**
     * Если <code>preferred</code> установлен, перебирает доступные настройки порта и проверяет отклик устройства.
     *
     * @param preferred
     * @return null, если устройство ответило
     * @throws NoSuchDeviceException если устройство не ответило или <code>preferred</code> не установлен
     */
    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // Any Exception, including runtime ones, counts as no answer and moves on to the next
        // parameter set. The port is closed in finally even after success, so callers must open it
        // again.
        if (preferred) {
            for (SerialParams p : getAvailableParameters()) {
                try {
                    port.putParams(p);
                    open();
                    getState();
                    return null;
                } catch (Exception e) {
                    // нет ответа - пробуем следующие настройки
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType());
    }

    /**
     * @return переменная типа класса об API
     */
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Avangard2;
    }


}
