/*
 * Serial link to a Platix watchdog at 115200 baud, 8 data bits, no parity, one stop bit and a 300
 * ms timeout. Detection is not supported, and open() leaves flow control as the port has it.
 * sendPing writes a four-byte frame: three fixed bytes followed by their additive checksum. It
 * then reads whatever reply tryRead yields and logs both frames in hex at debug level. The
 * constructor is package-private, so only code in this package creates connections.
 */
package ru.torteza.hardware.device.watchdog.platix;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class PlatixConnection implements SerialDevice {

    private final Logger log = Logger.getLogger("watchdog");

    private SerialPort port;
    private SerialParams[] params;

    PlatixConnection(SerialPort port) {
        super();
        if (port == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.port.setTimeout(300);
        this.params = new SerialParams[] { new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None) };
    }

    /**
     * Параметры порта, с которыми опрашивается устройство.
     */
    @Override
    public final SerialParams[] getSerialParams() { return params; }

    /**
     * Обнаружение не поддерживается: всегда выкидывает исключение NoSuchDeviceException.
     */
    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Platix;
    }

    @Override
    public final void open() throws IOException {
        port.open();
    }

    @Override
    public final void close() {
        port.close();
    }

    /**
     * The caller must have opened the port. The frame sent is C0 04 11 D5.
     */
    void sendPing() throws IOException {
        byte[] frame = new byte[4];
        frame[0] = (byte) 0xC0;
        frame[1] = (byte) 0x04;
        frame[2] = (byte) 0x11;
        byte check = 0;
        // Sum of the first three bytes, wrapping modulo 256 in byte arithmetic: 0xC0 + 0x04 + 0x11
        // = 213 = 0xD5, which stays below 256, so nothing wraps here.
        for (int i = 0; i < 3; i++) {
            check += frame[i];
        }
        frame[3] = check;
        log.debug(">>"+ ByteUtils2.toHexString(frame));
        port.write(frame);
        // читаем ответ
        byte[] resp = port.tryRead();
        log.debug(">>"+ ByteUtils2.toHexString(resp));
    }

    private void sendFrame(int type, byte[] data) throws IOException {
        byte[] frame = new byte[4];
        frame[0] = (byte) 0xC0;
        frame[1] = (byte) 0x04;
        frame[2] = (byte) 0x11;
        byte check = 0;
        for (int i = 0; i < 3; i++) {
            check += frame[i];
        }
        frame[3] = check;
        log.debug(">>"+ ByteUtils2.toHexString(frame));
        port.write(frame);
        // читаем ответ
        byte[] resp = port.tryRead();
        log.debug(">>"+ ByteUtils2.toHexString(resp));
    }
}
