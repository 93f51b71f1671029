/*
 * Implements the command layer of a device whose frames are built and checked by LDogTransport, on
 * a port that callers open and close around each call. detectType applies each parameter set,
 * sends three 0x0D bytes and then a counter request, and reports the device as present when that
 * exchange ends without an IOException. The yes/no queries compare the first reply byte with 0x50.
 * The timeout commands move four 16-bit values in little-endian order.
 */
package ru.torteza.hardware.device.watchdog.ldog;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class LDogProtocol implements SerialDevice {

    private final SerialPort port;
    private final LDogTransport transport;
    private final SerialParams[] serialParams;

    public LDogProtocol(SerialPort port) {
        this.port = port;
        this.transport = new LDogTransport(port);
        // No timeout is set here, because LDogTransport sets 1000 ms before every exchange.
        this.serialParams = new SerialParams[]{new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)};
    }

    @Override
    public SerialParams[] getSerialParams() {
        return serialParams;
    }

    @Override
    public DeviceType detectType(boolean autoSerialParams) throws NoSuchDeviceException {
        if (autoSerialParams) {
            for (SerialParams sparams : serialParams) {
                try {
                    port.putParams(sparams);
                    port.open();
                    // Three raw bytes with the frame terminator value 0x0D go out ahead of the
                    // counter request.
                    port.write((byte) 13, (byte) 13, (byte) 13);
                    // The counter value is discarded; only a well-formed reply matters here. Only
                    // IOException is caught, so any other exception leaves the method after the
                    // port is closed.
                    readCounter();
                    return DeviceType.LDog;
                } catch (IOException e) {
                    continue;
                } finally {
                    port.close();
                }
            }
        }
        throw new NoSuchDeviceException("Устройво на порту "+port.getName()+" не является "+DeviceType.LDog);
    }

    @Override
    public DeviceType getType() {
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

    private static final int GET_COUNTER = 0x11;
    private static final int CMD_GET_MODE = 0x00;
    private static final int CMD_GET_TIMER_MODE = 0x01;
    private static final int CMD_GET_TIMEOUTS = 0x04;
    private static final int CMD_SET_TIMEOUTS = 0x05;
    private static final int CMD_GET_STATUS = 0x03;


    private int readCounter() throws IOException {
        byte[] result = transport.exchange(GET_COUNTER, null);
        // The first four reply bytes form a little-endian 32-bit value: 0x01 0x02 0x00 0x00 gives
        // 1 + (2 << 8) = 513. A fourth byte of 0x80 or more makes the result negative.
        return (result[0] & 0xff) + ((result[1] & 0xff) << 8) + ((result[2] & 0xff) << 16) + ((result[3] & 0xff) << 24);
    }
    /**
     * Определяет включен ли таймер WatchDog
     * @throws IOException если произошли проблемы чтении
     */
    public boolean isStarted() throws IOException {
        final byte[] data = transport.exchange(CMD_GET_TIMER_MODE, null);

        // Returns true only when the first reply byte is 0x50 (RET_OK); any other status gives
        // false.
        final int status = data[0] & 0xff;
        if (status == RET_OK){
            return true;
        }else {
            return false;
        }
    }

    private boolean isReady() throws IOException {
        byte[] data = transport.exchange(CMD_GET_MODE, null);
        if ((data[0] & 0xff) == RET_OK){
            return true;
        }else {
            return false;
        }
    }
    /**
     * <pre>
     * Запросить состояние сброса таймера WatchDog
     * true таймер был сброщен
     * false таймер был сброщен больше 5 сек назад
     * </pre>
     * @throws IOException если произошли проблемы чтении
     */
    public boolean isArmed() throws IOException {
        final byte[] data = transport.exchange(CMD_GET_STATUS, null);
        // Same rule as isStarted: true only for a first reply byte of 0x50.
        final int status = data[0] & 0xff;
        //0x50 - таймер сброщен
        if(status == RET_OK) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Прочитать время таймаутов устройства
     * Значения - 16-битные числа, младший байт первым
     */
    public LDogTimeouts readTimeouts() throws IOException {
        final byte[] data = transport.exchange(CMD_GET_TIMEOUTS, null);
        final LDogTimeouts toData = new LDogTimeouts();
        // Each pair is low byte, then high byte: data[0]=0x2C and data[1]=0x01 give 0x2C + 0x100 =
        // 300. The reply must hold at least eight bytes.
        toData.setStartTimeout((data[0] & 0xff) + ((data[1] & 0xff) << 8));
        toData.setPingTimeout((data[2] & 0xff) + ((data[3] & 0xff) << 8));
        toData.setResetPcTimeout((data[4] & 0xff) + ((data[5] & 0xff) << 8));
        toData.setResetModemTimeout((data[6] & 0xff) + ((data[7] & 0xff) << 8));
        return toData;
    }

    /**
     * Записать время таймаутов устройства
     * Значения - 16-битные числа, младший байт первым
     * @param ldogTimeouts данные
     */
    private boolean writeTimeouts(LDogTimeouts ldogTimeouts) throws IOException {
        final byte[] toData = new byte[8];
        // Each value is split into its low byte at the even index and its high byte at the odd
        // index, so 300 becomes 0x2C, 0x01. Bits above 16 are dropped, so 70000 is sent as 4464.
        toData[1] = (byte) (ldogTimeouts.getStartTimeout() >> 8 & 0xff);
        toData[0] = (byte) ldogTimeouts.getStartTimeout();
        toData[3] = (byte) (ldogTimeouts.getPingTimeout() >> 8 & 0xff);
        toData[2] = (byte) ldogTimeouts.getPingTimeout();
        toData[5] = (byte) (ldogTimeouts.getResetPcTimeout() >> 8 & 0xff);
        toData[4] = (byte) ldogTimeouts.getResetPcTimeout();
        toData[7] = (byte) (ldogTimeouts.getResetModemTimeout() >> 8 & 0xff);
        toData[6] = (byte) ldogTimeouts.getResetModemTimeout();

        final byte[] data = transport.exchange(CMD_SET_TIMEOUTS, toData);
        // Returns true only when the device answers with 0x50 as the first byte.
        if ((data[0] & 0xff) == RET_OK){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Status byte that every yes/no query here treats as success.
     */
    private static final int RET_OK = 0x50;
}
