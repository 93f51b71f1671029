/*
 * Implements the Avangard 2 client protocol on a serial port as a SerialDevice. Each read method
 * sends a one-byte command code through Avangard2Transport with null as its data. It returns the
 * first byte of the reply as an unsigned value from 0 to 255. open and close only open and close
 * the port, so callers must wrap each command between them. detectType probes the device at the
 * single fixed port setting by asking for the model code.
 */
package ru.torteza.hardware.device.watchdog.avangard;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

/**
 * Клиентский протокол обслуживания аппаратного таймера "АВАНГАРД 2"
 */
public final class Avangard2Protocol implements SerialDevice {

    /**
     * Masking with 0xFF turns a signed reply byte into the range 0 to 255. For example, the byte
     * -1 becomes 255.
     */
    private static int byteMask = 0xFF;

    private SerialPort port;
    private Avangard2Transport transport;
    private SerialParams[] params;
    private final Logger logger = Logger.getLogger("watchdog");

    /**
     * Инициализация сервиса работы с аппаратным таймером "АВАНГАРД 2"
     */
    public Avangard2Protocol(SerialPort port, Logger logger) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        this.port = port;
        // The transport logs through the logger passed in by the caller, while this class logs
        // through its own watchdog logger.
        this.transport = new Avangard2Transport(port, logger);
        // Порт для "АВАНГАРД 2" работает на фиксированной скорости
        this.params = new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };
    }

    /**
     * Открыть
     *
     * @throws IOException
     */
    @Override
    public final void open() throws IOException {
        port.open();
    }

    /**
     * Закрыть
     */
    @Override
    public final void close() {
        port.close();
    }

    /**
     * Прочитать состояние таймера "АВАНГАРД 2"
     *
     * @throws IOException
     */
    private int readState() throws IOException {
        byte[] rsp = transport.exchange(0x02, null);
        // An empty reply array makes this index throw ArrayIndexOutOfBoundsException instead of
        // returning a value.
        return rsp[0] & byteMask;
    }

    /**
     * Прочитать значение счетчика таймера "АВАНГАРД 2"
     *
     * @throws IOException
     */
    public final int readCounter() throws IOException {
        byte[] rsp = transport.exchange(0x04, null);
        return rsp[0] & byteMask;
    }

    /**
     * Прочитать текущий таймаут таймера "АВАНГАРД 2"
     *
     * @throws IOException
     */
    private int readTimeout() throws IOException {
        byte[] rsp = transport.exchange(0x03, null);
        return rsp[0] & byteMask;
    }

    /**
     * Команда сброса для "АВАНГАРД 2"
     *
     * @throws IOException
     */
    public final int readReset() throws IOException {
        // Returns the device's reply byte to the reset command. Avangard2Device waits five seconds
        // after this call before reading the mode.
        byte[] rsp = transport.exchange(0x07, null);
        return rsp[0] & byteMask;
    }

    /**
     * Прочитать текущий мод таймера "АВАНГАРД 2"
     *
     * @throws IOException
     */
    public final int readMode() throws IOException {
        byte[] rsp = transport.exchange(0x06, null);
        return rsp[0] & byteMask;
    }

    /**
     * Запрос кода модели "АВАНГАРД 2"
     *
     * @throws IOException
     */
    private int readId() throws IOException {
        byte[] rsp = transport.exchange(0x01, null);
        // The whole reply is logged as spaced hex at debug level, but only its first byte is
        // returned.
        logger.debug(ByteUtils.bytesToHexSpaced(rsp));
        return rsp[0] & byteMask;
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return params;
    }

    @Override
    public final DeviceType detectType(final boolean preferred) throws NoSuchDeviceException {
        // When preferred is false, the port is not touched and NoSuchDeviceException is thrown at
        // once.
        if (preferred) {
            for (SerialParams param : params) {
                try {
                    // Parameters are applied before each open. Any exception, such as a failed
                    // open or a bad reply, moves on to the next setting, and finally closes the
                    // port after every attempt.
                    port.putParams(param);
                    open();
                    readId();
                    // Устройство ответило; код модели не проверяется
                    return null;
                } catch (Exception e) {
                    // Пробуем следующие параметры порта
                } finally {
                    close();
                }
            }
        }
        // Reached when preferred is false or when every port setting failed.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Avangard2;
    }
}
