/*
 * Drives an alarm controller over a serial port with single-byte commands. Most commands write one
 * byte, and the status and ID queries read one reply byte. Callers open the port first and close
 * it afterwards. open sets the line to 9600 baud, 8 data bits, one stop bit, no parity and no flow
 * control. detectType recognises the device by a status reply followed by an ID reply, and closes
 * the port after each attempt.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class AlarmProtocol implements SerialDevice {

    private static int maskSafe = 1;
    private static int maskTopBox = 2;
    private static int maskBottomBox = 4;
    private static int maskTilt = 32;
    private static int maskDash = 64;

    private SerialPort port;
    private SerialParams[] params;

    public AlarmProtocol(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }

        // The read timeout is set once here and is kept when the port is later reopened.
        serialPort.setTimeout(300);

        this.port = serialPort;
        // There is a single parameter set, so detectType makes at most one attempt.
        params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return params;
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        // When preferred is false, no probe is made and the exception below is always thrown.
        if (preferred) {
            for (SerialParams p : params) {
                try {
                    port.putParams(p);
                    open();
                    int dev;
                    // Passes only if the status reply has no bits set above bit 4. For example, a
                    // status of 5 passes, while 37 (bit 5 set) fails.
                    if (((dev = readStatus()) | 31) == 31) {
                        port.flush(Flush.RxTx);
                        port.write((byte) 0b11000000);
                        int channel;
                        // Only the upper nibble of the ID reply is compared. For example,
                        // 0b11000101 & 240 gives 0b11000000, which matches.
                        if (((channel = port.readByte()) & 240) == 0b11000000) {
                            return null;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    close();
                }
            }
        }

        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getType());

    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Alarm;
    }

    @Override
    public final void open() throws IOException {
        // Reapplies 9600/8N1 on every open, replacing whatever putParams set just before.
        port.putParams(new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
        port.open();
        port.setFlow(Flow.None);
    }

    @Override
    public final void close() {
        port.close();
    }

    private void sendEnable() throws IOException {
        port.write((byte) 0b10000010);
    }

    private void sendDisable() throws IOException {
        port.write((byte) 0b10000001);
    }

    public final void arm() throws IOException {
        port.write((byte) 0b10000100); // Взвод
    }

    public final void reset() throws IOException {
        port.write((byte) 0b10001000); // сброс
    }

    /**
     * Does not block: it returns null when no byte is buffered, and otherwise returns the next
     * pending byte.
     */
    public final Integer pollState() throws IOException {
        if (port.avaliable() > 0) {
            return port.readByte();
        } else {
            return null;
        }
    }

    public final int readStatus() throws IOException {
        // Discards stale input first, so the byte read next answers this request.
        port.flush(Flush.RxTx);
        port.write((byte) 0b10000000);

        // read single response byte
        return port.readByte();
    }

    private int readId() throws IOException {
        port.flush(Flush.RxTx);
        port.write((byte) 0b11000000); //читаю Свой ID
        return port.readByte();
    }


}
