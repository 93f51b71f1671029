/*
 * Talks to a device that answers each one-byte command with two bytes, and probes whether such a
 * device is on the port. The constructor sets a 300 ms read timeout and a single parameter set
 * (9600 baud, 8N1). detectType applies each set, opens the port, sends 0x00 and 0xFF, checks the
 * second byte of each reply, and closes the port after every attempt. query needs the port opened
 * first.
 */
package ru.torteza.hardware.device.watchdog.karat;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Karat2Protocol implements SerialDevice {

    private static int SIZE_16 = 16;
    private static int SIZE_8 = 8;
    private static int SIZE_4 = 4;

    private SerialPort port;
    private SerialParams[] serialParams;


    public Karat2Protocol(SerialPort port) {
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        this.port.setTimeout(300);
        this.serialParams = new SerialParams[] {
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
    }

    @Override
    public SerialParams[] getSerialParams() {
        return serialParams;
    }

    @Override
    public DeviceType detectType(boolean autoSerialParams) throws NoSuchDeviceException {
        // With autoSerialParams false no command is sent, and the exception below is thrown
        // immediately.
        if (autoSerialParams) {
            for (SerialParams sparams : serialParams) {
                try {
                    port.putParams(sparams);
                    open();
                    // на команду 0x00 второй байт ответа 0xFF, на команду 0xFF - 0x00
                    byte[] res = query(0x00);
                    // Only res[1] is examined. If res has fewer than two elements, the index
                    // exception is caught below and the next parameter set is tried.
                    if ((res[1] & 0xff) != 0xFF) continue;
                    res = query(0xFF);
                    if ((res[1] & 0xff) != 0x00) continue;
                    return null;
                } catch (Exception e) {
                    continue;
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является "+DeviceType.Karat2);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.Karat2;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    /**
     * Посылает команду устройству и читает два байта ответа
     */
    public byte[] query(int query) throws IOException {
        // Only the low eight bits of query reach the wire.
        port.write((byte) query);
        return port.read(2);
    }

}
