/*
 * Drives a serial relay board by writing one mask byte and reading a one-byte reply, at 9600 baud,
 * 8 data bits, one stop bit and no parity, with a port timeout of 300. look detects the board by
 * opening the port and sending mask 0x10, expecting 0xF0 back. It then sends 0xFF and expects
 * 0xFF. Any exception or mismatch moves on to the next parameter set, and the port is closed after
 * each attempt.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.io.util.ByteUtils;

public class Karat1Api implements SerialDeviceApi {

    private SerialPort serialPort;
    /**
     * Only one parameter set is offered, so look makes a single attempt.
     */
    private SerialParams[] serialParams;

    public Karat1Api(SerialPort serialPort) {
        if (serialPort == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");

        this.serialPort = serialPort;
        this.serialPort.setTimeout(300);
        serialParams = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public DeviceType look(boolean throwOnNotFound) throws NoSuchDeviceException {
        if (throwOnNotFound) {
            for (SerialParams params : getAvailableParameters()) {
                try {
                    serialPort.putParams(params);
                    open();

                    byte[] res = modifyRelayMask(0x10);
                    if (ByteUtils.toByte(res[0]) == 0xF0) {
                        res = modifyRelayMask(0xFF);
                        if (ByteUtils.toByte(res[0]) == 0xFF)
                            return null;
                    }

                } catch (Exception ignored) {
                } finally {
                    // close runs whether or not the probe matched, so a detected board is left
                    // closed and callers must open it again.
                    close();
                }
            }
        }
        // Reached when no parameter set produced both expected replies.
        throw new NoSuchDeviceException(
                "Устройство на порте " + serialPort.getName() + " не является " + getDeviceType()
        );
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Karat1;
    }

    @Override
    public void open() throws IOException {
        serialPort.open();
    }

    @Override
    public void close() {
        serialPort.close();

    }

    /**
     * Each call is one request/response exchange, so the port must already be open.
     */
    public byte[] modifyRelayMask(int mask) throws IOException {
        serialPort.write(ByteUtils.toByte(mask));
        return serialPort.read(1);
    }
}
