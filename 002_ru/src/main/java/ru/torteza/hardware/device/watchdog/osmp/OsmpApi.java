/*
 * OsmpApi drives a serial watchdog that answers short commands over a port fixed at 9600 baud, 8
 * data bits, one stop bit and no parity. Each command goes through sendCommand, which writes the
 * bytes 'O', 'S', 'P' and a command code, then reads a fixed number of reply bytes. Probing with
 * look sets the parameters, opens the port, asks for the version and closes the port again.
 * Callers must call open before any command method, because none of them opens the port.
 */
package ru.torteza.hardware.device.watchdog.osmp;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class OsmpApi implements SerialDeviceApi {

    private SerialPort serialPort;
    private SerialParams[] serialParams;

    public OsmpApi(SerialPort serialPort) {
        if (serialPort == null)
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        this.serialPort = serialPort;

        // This read timeout bounds every reply wait in sendCommand, so a silent port makes look
        // fail and move on rather than block.
        this.serialPort.setTimeout(300);

        this.serialParams = new SerialParams[]{
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),   // Настройки по умолчанию
        };
    }

    @Override
    public final SerialParams[] getAvailableParameters() {
        // This returns the field's own array, so a caller that changes its entries changes what
        // look will try.
        return serialParams;
    }

    @Override
    public final DeviceType look(boolean preferred) throws NoSuchDeviceException {

        // With preferred false, no parameters are tried and the method goes straight to the
        // exception below.
        if (preferred) {
            for (SerialParams params : getAvailableParameters()) {
                try {
                    serialPort.putParams(params);

                    open();
                    // Only a successful version read counts as detection; its text is ignored. Any
                    // exception, from open or from the read, moves on to the next parameter set.
                    getVersion();
                    return getDeviceType();
                } catch (Exception ex) {
                } finally {
                    // This runs on every path, including the successful return, so the port is
                    // closed when look finishes.
                    close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройство на порте " + serialPort.getName() + " не является " + getDeviceType());
    }


    @Override
    public final DeviceType getDeviceType() {
        return DeviceType.Osmp;
    }

    @Override
    public final void open() throws IOException {
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        serialPort.close();
    }

    public final String getVersion() throws IOException {
        // The version reply is exactly 9 bytes, decoded as cp1251 text.
        byte[] data = sendCommand((byte) 1, 9);
        return new String(data, 0, data.length, "cp1251");
    }

    public final int resetModem() throws IOException {
        byte[] data = sendCommand((byte) 2, 1);
        // The single status byte is returned as a signed value, so a reply of 0xFF reads as -1.
        return data[0];
    }

    public final int startTimer() throws IOException {
        byte[] data = sendCommand((byte) 3, 1);
        return data[0];
    }

    public final int stopTimer() throws IOException {
        byte[] data = sendCommand((byte) 4, 1);
        return data[0];
    }

    public final int resetTimer() throws IOException {
        byte[] data = sendCommand((byte) 5, 1);
        return data[0];
    }

    public final int reboot() throws IOException {
        byte[] data = sendCommand((byte) -82, 1);
        return data[0];
    }

    private byte[] sendCommand(byte cmd, int len) throws IOException {
        // Every command is framed the same way: the three letters as a prefix, then the one-byte
        // code.
        serialPort.write((byte) 'O', (byte) 'S', (byte) 'P', cmd);
        return serialPort.read(len);
    }


}
