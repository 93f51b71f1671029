/*
 * Talks to a device that answers each one-byte command with one byte, and probes whether such a
 * device is on the port. The constructor sets a 300 ms read timeout and one parameter set (9600
 * baud, 8 data bits, one stop bit, no parity). detectType applies each set, opens the port, sends
 * 0x10 and 0xFF, checks both replies, and closes the port after every attempt. query needs the
 * port opened first through open.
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

public final class Karat1Protocol implements SerialDevice {

    private SerialPort port;
    private SerialParams[] serialParams;


    public Karat1Protocol(SerialPort port) {
        if (port == null) throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.port = port;
        // The 300 ms timeout applies to every later read on this port, including the probe replies
        // in detectType.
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
        // With autoSerialParams false nothing is sent, and the exception below is thrown at once.
        if (autoSerialParams) {
            for (SerialParams sparams : serialParams) {
                try {
                    port.putParams(sparams);
                    open();
                    // на команду 0x10 устройство отвечает 0xF0, на команду 0xFF - 0xFF
                    byte[] res = query(0x10);
                    // The reply is masked to 0..255 so that a byte held as -16 compares equal to
                    // 0xF0.
                    if ((res[0] & 0xff) != 0xF0) continue;
                    res = query(0xFF);
                    if ((res[0] & 0xff) != 0xFF) continue;
                    return null;
                } catch (Exception e) {
                    continue;
                } finally {
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте "+port.getName()+" не является "+DeviceType.Karat1);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.Karat1;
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
     * Посылает команду устройству и читает один байт ответа
     */
    public byte[] query(int query) throws IOException {
        // Only the low eight bits of query are sent, so 0x110 would go out as 0x10.
        port.write((byte) query);
        return port.read(1);
    }

}
