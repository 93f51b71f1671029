/*
 * Uses the same request/response relay protocol as the one-byte variant, but each mask write is
 * answered with two bytes and detection checks the second one. Mask 0x00 must return 0xFF, then
 * 0xFF must return 0x00. Port settings are 9600 baud, 8N1 and timeout 300. The port is closed
 * after each probe attempt. The RLC constants give the relay bits that Karat2WatchDog combines.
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

public class Karat2Api implements SerialDeviceApi {

    /**
     * Together the three relay bits form 0x10|0x08|0x04 = 0x1C.
     */
    public static final int RLC1_ON = 0x10; // Включение RLC1 (RST модема)
    public static final int RLC2_ON = 0x08; // Включение RLC2
    public static final int RLC3_ON = 0x04; // Включение RLC3


    /**
     * These fields are not final, but only the constructor assigns them.
     */
    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public Karat2Api(SerialPort serialPort) {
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

                    byte[] res = modifyRelayMask(0x00);
                    // Only res[1] is examined, so the first reply byte can be anything.
                    if (ByteUtils.toByte(res[1]) == 0xFF) {
                        res = modifyRelayMask(0xFF);
                        if (ByteUtils.toByte(res[1]) == 0x00)
                            return null;
                    }

                } catch (Exception ignored) {
                } finally {
                    // The port is closed even after a successful match, so later users must open
                    // it again.
                    close();
                }
            }
        }
        throw new NoSuchDeviceException(
                "Устройство на порте " + serialPort.getName() + " не является " + getDeviceType()
        );
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Karat2;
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
     * Two reply bytes are read for every write, and look relies on both arriving because it
     * indexes res[1].
     */
    public byte[] modifyRelayMask(int mask) throws IOException {
        serialPort.write(ByteUtils.toByte(mask));
        return serialPort.read(2);
    }
}
