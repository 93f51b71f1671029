/*
 * Drives a vending-style watchdog over a serial port at 9600 baud, 8N1. Every command goes through
 * exchange, which frames a request with a start byte, total length, command byte, optional data
 * and an additive checksum, then scans the reply for the start byte, reads its declared length and
 * verifies its checksum. detectType opens, pings and closes the port for each parameter set; the
 * other calls expect the caller to have opened it with open. The readers return one reply byte as
 * an unsigned value.
 */
package ru.torteza.hardware.device.watchdog.vending;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDevice;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public final class Device implements SerialDevice {
    private static final byte START_BYTE = (byte) 0xda;
    private SerialPort port;
    private SerialParams[] settings;
    private Logger logger;

    public Device(final SerialPort port) {
        if(port == null) {
            throw new IllegalArgumentException("Нуждаюсь в SerialPort");
        }
        this.port = port;
        settings = new SerialParams[] {
            new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)
        };
        this.logger = Logger.getLogger("watchdog");
    }

    @Override
    public final SerialParams[] getSerialParams() {
        return this.settings;
    }

    @Override
    public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
        if(preferred) {
            // There is one parameter set, so detection succeeds on the first good ping; an
            // IOException moves on and, once the sets run out, ends in NoSuchDeviceException. With
            // preferred false no probe is made at all.
            for(SerialParams param : settings) {
                try {
                    port.putParams(param);
                    port.open();
                    ping();
                } catch(IOException e) {
                    continue;
                } finally {
                    // Runs after success and failure alike, so detection always leaves the port
                    // closed.
                    port.close();
                }
                return DeviceType.Avangard;
            }
        }
        throw new NoSuchDeviceException("Устройство на порту " + port.getName() + " не является " + DeviceType.Avangard);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.Avangard;
    }

    @Override
    public final void open() throws IOException {
        port.open();
    }

    @Override
    public final void close() {
        port.close();
    }

    /**
     * Sends command 0x1 without data and drops the reply; only its framing and checksum are
     * checked, and with skipName false a 0x9f byte counts in that sum.
     */
    private String ping() throws IOException {
        exchange((byte) 0x1, null, false);
        return null;
    }

    private int getState() throws IOException {
        byte[] res = exchange((byte) 0x2, null, true);
        return res[0] & 0xff;
    }

    private int writeConfig(int value) throws IOException {
        byte[] data = new byte[2];
        // The 16-bit value goes high byte first: 0x1234 sends 0x12 then 0x34.
        data[0] = (byte)(value>>8);
        data[1] = (byte)(value);
        byte[] res = exchange((byte) 0x3, data, true);
        return res[1] & 0xff;
    }

    public final int readCounter() throws IOException {
        byte[] res = exchange((byte) 0x4, null, true);
        return res[1] & 0xff;
    }

    private int readTimer() throws IOException {
        byte[] res = exchange((byte) 0x5, null, true);
        return res[1] & 0xff;
    }

    public final void reset() throws IOException {
        exchange((byte) 0xc, null, true);
    }

    private int setTimeout(int timeout) throws IOException {
        if(timeout < 0 || timeout > 255) throw new IllegalArgumentException("Таймаут должен быть от 1 до 255 секунд");
        // Values 0 to 255 fit the single data byte sent with command 0xa.
        byte[] res = exchange((byte) 0xa, new byte[] { (byte) timeout }, true);
        return res[1] & 0xff;
    }

    private int readTimeout() throws IOException {
        byte[] res = exchange((byte) 0xb, null, true);
        return res[1] & 0xff;
    }
    
    public final int readSection(int section) throws IOException {
        if(section < 0 || section > 3) throw new IllegalArgumentException("Номер секции от 0 до 3");
        // Section commands are a base plus the section number: section 2 sends 0x13 here, 0x23 for
        // the value and 0x33 for the flag.
        byte[] res = exchange((byte) (0x11 + section), null, true);
        return res[1] & 0xff;
    }

    public final int readSectionValue(int section) throws IOException {
        if(section < 0 || section > 3) throw new IllegalArgumentException("Номер секции от 0 до 3");
        byte[] res = exchange((byte) (0x21 + section), null, true);
        return res[1] & 0xff;
    }
    
    public final int readSectionFlag(int section) throws IOException {
        if(section < 0 || section > 3) throw new IllegalArgumentException("Номер секции от 0 до 3");
        byte[] res = exchange((byte) (0x31 + section), null, true);
        return res[1] & 0xff;
    }

    private int readContact(int num) throws IOException {
        if(num < 0 || num > 3) throw new IllegalArgumentException("Номер контакта должен быть от 0 до 3");
        // Contacts 0 to 3 map to commands 0x6 to 0x9.
        byte[] res = exchange((byte) (0x6 + num), null, true);
        return res[1] & 0xff;
    }

    private byte[] exchange(final byte cmd, final byte[] data, final boolean skipName) throws IOException {
        // Size is start, length, command and checksum plus the data: two data bytes give 6, which
        // is also written as the length byte.
        byte[] request = new byte[4 + (data==null ? 0 : data.length)];
        request[0] = START_BYTE; // 0x0: Стартовый байт
        request[1] = (byte)request.length; // 0x1: Длина
        request[2] = cmd; // 0x2: Байт имени
        if(data != null)
            System.arraycopy(data, 0, request, 3, data.length); // 0x3: Данные
        byte crc = 0;
        // The checksum is the byte-wrapping sum of every byte before it, start byte included; for
        // ping 0xda + 0x04 + 0x01 gives 0xdf.
        for(int i=0; i<request.length-1; crc += request[i++]) ; // Подсчитываем CRC
        request[request.length-1] = crc;

        logger.info(">> " + ByteUtils2.toHex(request));
        port.setTimeout(2000);
        port.write(request);

        byte[] rdata = null;
        int rdata2;
        int k = 0;
        // At most 20 bytes are read while looking for the start byte; a 21st read throws
        // IOException before it is checked.
        do {
            rdata2 = port.readByte();
            logger.info("Прочитали: " + String.format("0x%02x", rdata2));
            if (++k > 20)
                throw new IOException("Стартовый байт не найден");

            logger.debug("rdata2!=Start: " + (rdata2 != START_BYTE));
        } while (rdata2 != (START_BYTE & 0xff));
        logger.info("Стартовый байт найден");

        // The length is a signed byte, so values of 0x80 and above read as negative and land in
        // the too-short branch.
        byte len = port.read(1)[0];
        logger.info("Длина ответа: " + len);
        if(len >= 4) { // Мнимальная длина - когда только имя
            // len-3 bytes follow: for the minimum length 4 that is the name byte alone, for 5 the
            // name plus one data byte.
            rdata = port.read(len-3); // данные: длина - старт - длина - контрольная сумма

            byte crc2 = port.read(1)[0];
            logger.info("<<");
            logger.info(String.format("0x%02x", START_BYTE));
            logger.info(String.format("0x%02x", len));
            logger.info(ByteUtils2.toHex(rdata));
            logger.info(String.format("0x%02x", crc2));

            crc = (byte) (len + START_BYTE); // посчитали сумму
            for (int i=0; i<rdata.length; i++) {
                // With skipName set, every 0x9f byte is left out of the sum, wherever it sits in
                // the reply.
                if(skipName && (rdata[i]&0xff)==0x9f) continue; // байт 0x9f в сумму не входит
                crc += (rdata[i]&0xff);
            }
            if(crc2 != crc) throw new IOException("Контрольная сумма не сходится");
        } else {
            throw new IOException("Ответ слишком короткий");
        }
        return rdata;
    }
}
