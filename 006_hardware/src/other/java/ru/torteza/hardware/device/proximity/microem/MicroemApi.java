/*
 * Probes and drives a device on a serial port. It holds the line settings to try, probes the port
 * by sending a short beep at each setting until one gets an answer, and wraps open and close.
 * Commands go through a MicroemConnection built on the same port, so the port must be open before
 * beep is called.
 */
package ru.torteza.hardware.device.proximity.microem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.system.util.ArrayUtils;

public class MicroemApi implements SerialDeviceApi {
    private final SerialPort port;
    private final MicroemConnection conn;
    /**
     * Keyed by look's onlyDefault flag: true maps to the single 9600 8N1 setting, and false maps
     * to the four faster 8N1 speeds, which do not include 9600.
     */
    private final Map<Boolean, SerialParams[]> serialParams;

    public MicroemApi(SerialPort port) {
        this.port = port;
        conn = new MicroemConnection(port);

        serialParams = new HashMap<Boolean, SerialParams[]>();
        serialParams.put(true, new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        });

        serialParams.put(false, new SerialParams[]{
                new SerialParams(14400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None),
                new SerialParams(115200, DataBits.Eight, StopBits.One, Parity.None)
        });
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        // Lists the default setting first, then the faster ones.
        return (SerialParams[]) ArrayUtils.arrayMerge(new SerialParams[][]{serialParams.get(true), serialParams.get(false)});
    }

    /**
     * Sends command 0x05 with the duration cast to one byte, so only its low 8 bits go out (259
     * sends 3), and returns the reply's first byte.
     */
    public int beep(int duration) throws IOException {
        return getError(conn.sendCommand(0x05, new byte[]{(byte) duration}));
    }

    @Override
    public DeviceType look(boolean onlyDefault) throws NoSuchDeviceException {
        // Each setting is tried in turn. A beep that returns without an exception counts as a
        // found device, and the finally block closes the port whether or not the device answered.
        for (SerialParams param : serialParams.get(onlyDefault)) {
            try {
                port.putParams(param);
                port.open();
                beep(3);
                return null;
            } catch (Exception e) {
                // no answer with these parameters, try the next ones
            } finally {
                port.close();
            }
        }

        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + this.getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MicroemProximityReader;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    private int getError(byte[] data) {
        // Reads the status byte as unsigned, 0 to 255; an empty reply payload makes this throw
        // ArrayIndexOutOfBoundsException.
        return data[0] & 0xFF;
    }

}
