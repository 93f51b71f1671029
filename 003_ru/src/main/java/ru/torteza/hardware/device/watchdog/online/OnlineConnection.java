/*
 * Wraps a serial port for an Online watchdog board: the constructor fixes a 300 ms timeout and a
 * single parameter set of 19200 baud, 8 data bits, no parity and one stop bit. open() also turns
 * flow control off. Detection tries each parameter set in turn, opens the port, requests a status
 * byte and checks its format, closing the port on every path. The one-byte line commands need
 * open() to have been called first, and close() afterwards.
 */
package ru.torteza.hardware.device.watchdog.online;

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

public final class OnlineConnection implements SerialDevice {

    private SerialPort port;
    private SerialParams[] params;

    public OnlineConnection(SerialPort port) {
        super();
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.port.setTimeout(300);        
        this.params = new SerialParams[] { new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None) };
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
            // Any exception, whether from opening, writing, reading or the format check, moves on
            // to the next parameter set. The finally block closes the port even after the
            // successful return.
            for (SerialParams p : OnlineConnection.this.params) {
                try {
                    // настройка порта
                    port.putParams(p);
                    open();
                    readStatus();
                    return null;
                } catch (Exception e) {
                    continue;
                } finally {
                    close();
                }
            }
        }
        // Reached when preferred is false or when every parameter set failed.
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Online;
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

    public final void assertLine() throws IOException {
        // Sends the single ASCII byte 'X'. OnlineWatchDog.reset sends it before a 10-second pause
        // and sends releaseLine's 'Y' after it.
        port.write((byte)'X');
    }

    public final void releaseLine() throws IOException {
        port.write((byte)'Y');
    }

    /**
     * вернет байт состояния
     */
    private int readStatus() throws IOException {
        // The command is the single byte 0xC0, and exactly one reply byte is expected within the
        // port timeout.
        port.write((byte) 0xC0);
        byte[] r = port.read(1);
        // старшие три бита ответа должны быть 110
        if (((r[0] & 0xFF) | 0x1F) != 0xDF)
            // нарушение формата ответа
            throw new IOException("Неверный формат ответа");
        // Returned as a sign-extended byte, so a valid reply such as 0xC5 passes the check (0xC5 |
        // 0x1F = 0xDF) and comes back as -59. By contrast, 0xE5 | 0x1F = 0xFF fails the check.
        return r[0];
    }
}
