/*
 * Talks to the Alarm controller over a serial port at 9600 baud with 8 data bits, one stop bit and
 * no parity. Each command is a single byte written to the port. The two query methods flush both
 * directions first, so the readByte that follows returns the reply to that command rather than
 * stale input. AlarmWatchDog brackets every call with open and close.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class AlarmApi implements SerialDeviceApi {

    /**
     * Single-bit masks over the state byte from getSwitchState or getDeviceState, tested by
     * AlarmWatchDog.getNewSensorState.
     */
    public static final int SWITCH_SAFE = 0x01;
    public static final int SWITCH_TOP_BOX = 0x02;
    public static final int SWITCH_BOTTOM_BOX = 0x04;
    public static final int SWITCH_TILT = 0x20;
    public static final int SWITCH_BURST = 0x40;
    private SerialPort serialPort;
    private SerialParams[] params;

    public AlarmApi(SerialPort serialPort) {
        if (serialPort == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        serialPort.setTimeout(300);
        this.serialPort = serialPort;

        params = new SerialParams[]{
            new SerialParams(9600,
            DataBits.Eight, StopBits.One, Parity.None)
        };

    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        if (preferred) {
            for (SerialParams p : getAvailableParameters()) {
                try {
                    serialPort.putParams(p);
                    open();
                    int dev = getDeviceState();
                    if (((dev | 0x1F) == 0x1F)) {
                        int channel = getChannelState();
                        if ((channel & 0xF0) == 0xC0) {
                            return null;
                        }
                    }

                } catch (Exception e) {
                    // try the next parameter set
                } finally {
                    close();
                }

            }

        }
        throw new NoSuchDeviceException("Устройство на порте "
                + serialPort.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Alarm;
    }

    @Override
    public void open() throws IOException {
        // Applies 9600 8N1 itself, overriding whatever was put on the port just before.
        serialPort.putParams(new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
        serialPort.open();
        serialPort.setFlow(Flow.None);
    }

    @Override
    public void close() {
        serialPort.close();
    }


    public void lockSafe() throws IOException {
        serialPort.write((byte) 0x82);

    }

    public void unlockSafe() throws IOException {
        serialPort.write((byte) 0x81);

    }

    public void resetModem() throws IOException {
        serialPort.write((byte) 0x84);

    }

    public void startTimer() throws IOException {
        serialPort.write((byte) 0x88);
    }

    /**
     *
     * @return Возвращает Null если данные отсутсвуют
     * @throws IOException
     */
    public Integer getSwitchState() throws IOException {
        // Sends nothing; it returns a byte already waiting in the input, or null when none has
        // arrived.
        if (serialPort.avaliable() > 0) {
            return (int) serialPort.readByte();
        } else {
            return null;
        }

    }

    public int getDeviceState() throws IOException {
        serialPort.flush(Flush.RxTx);
        serialPort.write((byte) 0x80);
        return serialPort.readByte();
    }

    public int getChannelState() throws IOException {
        serialPort.flush(Flush.RxTx);
        serialPort.write((byte) 0xC0);
        return serialPort.readByte();
    }
}
