/*
 * Serial link to an OSMP watchdog at 9600 baud, 8 data bits, no parity, one stop bit and a 300 ms
 * timeout. Every query goes through sendCommand, which writes the ASCII prefix "OSP" followed by
 * one command byte and then reads a fixed number of reply bytes. Command 0x01 returns a 9-byte
 * name, while 0x02 to 0x05 and 0xAE each return one byte. Detection follows the same pattern as
 * the other connections: apply parameters, open, query, and close in finally. Here a completed
 * name read counts as success.
 */
package ru.torteza.hardware.device.watchdog.osmp;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class OsmpConnection implements SerialDevice {

    private SerialPort port;
    private SerialParams[] params;

    public OsmpConnection(SerialPort port) {
        super();
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.port.setTimeout(300);
        this.params = new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None) };
    }

    /**
     * Параметры порта, с которыми опрашивается устройство.
     */
    @Override
    public final SerialParams[] getSerialParams() { return params; }

    /**
     * Определяет, есть ли на порту устройство данного типа.
     * Если да - возвращает null, если нет - выкидывает исключение NoSuchDeviceException.
     */
    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            for (SerialParams p : OsmpConnection.this.params) {
                try {
                    // настройка порта
                    port.putParams(p);
                    open();
                    // Only the arrival of the 9 reply bytes matters here; the name text itself is
                    // not compared with anything.
                    String name = readName();
                    return null;
                } catch (Exception e) {
                    continue;
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Osmp;
    }

    @Override
    public final void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        port.close();
    }

    /**
     * Название устройства
     */
    public final String readName() throws IOException {
        byte[] data = sendCommand((byte) 0x01, 9);
        // The 9 bytes are decoded with the Windows-1251 Cyrillic code page. An unsupported charset
        // name would surface as UnsupportedEncodingException, which is an IOException.
        return new String(data, 0, data.length, "cp1251");
    }

    /**
     * Возвращает значение таймаута
     */
    public final int readTimeout() throws IOException {
        byte[] data = sendCommand((byte) 0x02, 1);
        // The byte is sign-extended, so 0..127 come back unchanged while a reply of 0xC8 (200) is
        // returned as -56. The same holds for the other one-byte reads below.
        return data[0];
    }

    /**
     * Считывает значение тактового интервала
     */
    public final int readInterval() throws IOException {
        byte[] data = sendCommand((byte) 0x03, 1);
        return data[0];
    }

    /**
     * Считывает режим работы таймера
     */
    public final int readMode() throws IOException {
        byte[] data = sendCommand((byte) 0x04, 1);
        return data[0];
    }

    /**
     * Текущее значение таймера
     */
    public final int readCounter() throws IOException {
        byte[] data = sendCommand((byte) 0x05, 1);
        return data[0];
    }

    private int readChecksum() throws IOException {
        byte[] data = sendCommand((byte) 0xAE, 1);
        return data[0];
    }

    private byte[] sendCommand(byte cmd, int count) throws IOException {
        // The reply is read as given, with no echo or prefix check. The caller's count decides how
        // many bytes are awaited before the port timeout applies.
        port.write((byte) 'O', (byte) 'S', (byte) 'P', cmd);
        return port.read(count);
    }
}
