/*
 * LDogApi controls an LDog watchdog over a serial port at 9600 8N1. Commands go through
 * LDogConnector.sendCommand, which takes a numeric code and an optional payload and returns the
 * reply bytes. Multi-byte values are little-endian: the ID uses four bytes, and each timeout uses
 * two. Callers must open the port before calling the command methods, and look closes it on every
 * path.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class LDogApi implements SerialDeviceApi {

    private final SerialPort port;
    private final LDogConnector connector;
    private final SerialParams[] params;

    public LDogApi(SerialPort port) {
        this.port = port;
        this.connector = new LDogConnector(port);
        this.params = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return params;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        // When preferred is false nothing is tried and the exception below is thrown. Only
        // IOException is caught, so any other exception escapes look.
        if (preferred)
            for (SerialParams sp : params)
                try {
                    port.putParams(sp);
                    port.open();
                    port.write((byte) 0x0D, (byte) 0x0D, (byte) 0x0D); //Отправляем 3 CR
                    // On success the method returns null, and the finally block closes the port.
                    getId(); //Устройство найдено, если удалось получить его ID
                    return null;
                } catch (IOException ex) {
                } finally {
                    port.close();
                }
        throw new NoSuchDeviceException("Устройво на порту " + port.getName() + " не является " + getDeviceType());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.LDog;
    }

    @Override
    public void open() throws IOException {
        port.open();
    }

    @Override
    public void close() {
        port.close();
    }

    //Взять ID устройства
    public int getId() throws IOException {
        byte data[] = connector.sendCommand(17, null);
        // The ID is assembled low byte first. For example, the bytes 0x01, 0x02, 0x00, 0x00 give
        // 0x0201, which is 513. A reply shorter than four bytes throws
        // ArrayIndexOutOfBoundsException.
        return (data[0] & 0xFF) + ((data[1] & 0xFF) << 8) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 24);
    }

    //Перезагрузить модем
    public boolean resetModem() throws IOException {
        byte data[] = connector.sendCommand(1, null);
        // The device acknowledges with 0x50 in the first reply byte. Any other value gives false.
        return (data[0] & 0xFF) == 0x50;
    }

    //Перезагрузить пк
    public boolean resetPc() throws IOException {
        byte data[] = connector.sendCommand(0, null);
        return (data[0] & 0xFF) == 0x50;
    }

    //Запустить таймер LDog.
    public boolean startTimer() throws IOException {
        byte data[] = connector.sendCommand(3, null);
        return (data[0] & 0xFF) == 0x50;
    }

    //Взять интервалы времени.
    public LDogTimeouts getTimeouts() throws IOException {
        byte data[] = connector.sendCommand(4, null);
        LDogTimeouts ldt = new LDogTimeouts();
        // The reply holds four 16-bit little-endian values in the order start, ping, reset-PC and
        // reset-modem. For example, 0x2C, 0x01 gives 300.
        ldt.setStartTimeout((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
        ldt.setPingTimeout((data[2] & 0xFF) + ((data[3] & 0xFF) << 8));
        ldt.setResetPcTimeout((data[4] & 0xFF) + ((data[5] & 0xFF) << 8));
        ldt.setResetModemTimeout((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
        return ldt;
    }

    //Установить интевалы времени.
    public boolean setTimeouts(LDogTimeouts ldt) throws IOException {
        // This is the reverse of getTimeouts and uses the same order of fields. Only the low 16
        // bits of each value are sent, so 65536 is written as 0. For example, 300 (0x012C) becomes
        // the bytes 0x2C, 0x01.
        byte timeouts[] = new byte[8];
        timeouts[1] = (byte) ((ldt.getStartTimeout() & 0xFF00) >> 8);
        timeouts[0] = (byte) (ldt.getStartTimeout() & 0xFF);
        timeouts[3] = (byte) ((ldt.getPingTimeout() & 0xFF00) >> 8);
        timeouts[2] = (byte) (ldt.getPingTimeout() & 0xFF);
        timeouts[5] = (byte) ((ldt.getResetPcTimeout() & 0xFF00) >> 8);
        timeouts[4] = (byte) (ldt.getResetPcTimeout() & 0xFF);
        timeouts[7] = (byte) ((ldt.getResetModemTimeout() & 0xFF00) >> 8);
        timeouts[6] = (byte) (ldt.getResetModemTimeout() & 0xFF);
        byte data[] = connector.sendCommand(5, timeouts);
        return (data[0] & 0xFF) == 0x50;
    }

}
