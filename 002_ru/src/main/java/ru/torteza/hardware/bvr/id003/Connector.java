/*
 * Frames commands for a serial bill validator and trades them with the device, retrying on
 * failure. formMessage builds a packet: a start byte, the total length, the command, optional data
 * and a two-byte checksum. exchange writes that packet, reads the reply by finding the start byte
 * and the length byte, and checks the reply checksum. It then sends a 0x50 packet back and returns
 * the reply without its framing. A failed try sleeps, closes and reopens the port, so open must
 * run before the first exchange.
 */
package ru.torteza.hardware.bvr.id003;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.ByteSetReader;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Connector {

    //  Command Set

    /**
     * постоянно опрашивается
     */
    public static final byte CMD_POLL = 0x11;
    /**
     * сброс валидатора
     */
    public static final byte CMD_RESET = 0x40;
    public static final byte CMD_ENABLE = (byte) 0xc3;
    public static final byte CMD_DISABLE = (byte) 0xc3;
    /**
     * подтвержение приёма банкноты
     */
    public static final byte CMD_STACK = 0x41;
    /**
     * возврата банкноты
     */
    public static final byte CMD_RETURN = 0x43;
    /**
     * запросы информации
     */
    public static final byte CMD_IDENTIFICATION = (byte) 0x88;
    /**
     * запросы информации
     */
    public static final byte CMD_BOOT = (byte) 0x89;

    public static final byte CMD_ENABLEBILLTYPES = (byte) 0xC0;

    public static final byte CMD_SECURE = (byte) 0xC1;

    public static final byte CMD_SETTING_REQ = (byte) 0x8B;


    /**
     * Every outgoing packet begins with this byte, and exchange scans for it before reading a
     * reply. It is also put back at index 0 of the rebuilt reply, because the checksum covers it.
     */
    public static final byte PCK_START = (byte) 0xFC;

    private static final int MAX_LEN = 20;

    /**
     * exchange reads these three fields on each call, so the setters take effect on the next call.
     * attemptPause is the time in milliseconds that Thread.sleep waits before the reopen.
     * ioTimeout goes to port.setTimeout before each write. If attempts is zero or less, the loop
     * never runs and exchange throws at once with no cause.
     */
    private int attempts = 5;
    private int ioTimeout = 4000;
    private int attemptPause = 300;

    private SerialPort port;
    private Logger log;

    /**
     * Both arguments are required, but the port is only opened by open, not here.
     */
    public Connector(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("Port is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
    }


    public int getIoTimeout() {
        return ioTimeout;
    }

    public void setIoTimeout(int ioTimeout) {
        this.ioTimeout = ioTimeout;
    }

    public void setAttemptPause(int attemptPause) {
        this.attemptPause = attemptPause;
    }


    /**
     * exchange calls close and then this method between failed tries, so the flow setting is
     * applied again on every reopen.
     */
    public void open() throws IOException {
        port.open();
        port.setFlow(Flow.None);
    }

    public void close() {
        port.close();
    }


    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    /**
     * производится отправка по последовательному интерфейсу
     *
     * @param cmd -- команда
     * @return -- ответ от устройства
     * @throws IOException -- ошибки связи
     */
    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd,null);
    }

    /**
     * Folds WrongCommandException into IOException so callers handle one type. Use exchange to
     * tell a rejected command apart from a link error.
     */
    public final byte[] sendCommand(byte cmd,byte[] data) throws IOException {
        try {
            return exchange(cmd, data);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Returns the bytes from index 2 up to the checksum. For example, a 6-byte reply FC 06 s d c1
     * c2 gives the two bytes s d.
     */
    public final byte[] exchange(byte cmd, byte[] data) throws IOException, WrongCommandException {

        Exception lastEx = null;

        byte[] request = formMessage(cmd, data);

        for (int i = 0; i < attempts; i++) {

            try {

                log.debug("--------------------------------------------");
                log.debug(">> " + ByteUtils.bytesToHexSpaced(request));

                // Both directions are flushed so that the read below cannot pick up a packet left
                // over from an earlier try.
                port.flush(Flush.RxTx);
                port.setTimeout(ioTimeout);

                port.write(request);

                // Skips input until one start byte arrives; the next byte is the total packet
                // length, which counts the start, length and checksum bytes.
                port.read(new ByteSetReader(PCK_START, 1));


                byte[] rdata = port.read(1);
                byte len = rdata[0];
                log.debug("<< длина ответа: " + ByteUtils.bytesToHexSpaced(rdata));

                int l = ByteUtils.toUnsigned(len);
                // Below 2, the count l - 2 would be negative. Lengths 2 to 4 pass this check but
                // then fail checkCrc16, which needs at least 5 bytes, so response[2] always exists
                // past that check.
                if (l < 2) {
                    throw new IOException("Неверная длина ответа: " + l);
                }

                rdata = port.read(l - 2);

                // The reply is rebuilt in full because the checksum also covers the start and
                // length bytes.
                byte[] response = new byte[l];
                response[0] = PCK_START;
                response[1] = len;
                System.arraycopy(rdata, 0, response, 2, l - 2);

                log.debug("<<: " + ByteUtils.bytesToHexSpaced(response));


                if (!checkCrc16(response)) {
                    Thread.sleep(20);
                    throw new IOException("Контрольная сумма входящего пакета не совпала");
                }


                // If the device answers with 0x4a, the result is an IOException and the retry path
                // runs. If it answers with 0x4b, a WrongCommandException is raised that carries
                // the request bytes.
                if (response[2] == 0x4a) {
                    throw new IOException("Контрольная сумма исходящего пакета не совпала");
                }

                if (response[2] == 0x4b) {
                    throw new WrongCommandException("Wrong cmd, request: " + ByteUtils.bytesToHexSpaced(request));
                }

                // The 0x50 packet goes out only after the reply has passed every check, and no
                // answer to it is read.
                port.write(formMessage((byte) 0x50, null));

                // Subtracting 4 drops the start byte, the length byte and the two checksum bytes.
                byte[] result = new byte[response.length - 4];
                System.arraycopy(response, 2, result, 0, response.length - 4);

                log.debug("<|: " + ByteUtils.bytesToHexSpaced(result));

                return result;

            } catch (InterruptedException ex) {

                Thread.currentThread().interrupt();
                port.close();

            } catch (IOException e) {
                // Only the most recent error is kept, and it becomes the cause of the final
                // exception.
                lastEx = e;
                log.error("Attemp " + i + " error " + e.getMessage());
                // The last try gets no pause and no reopen. With attempts set to 3, tries 0 and 1
                // each sleep and reopen, and try 2 goes straight to the final throw.
                if (i + 1 < attempts) {
                    try {
                        Thread.sleep(attemptPause);
                        close();
                        open();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException ex) {
                        // reopen failure is handled by the next attempt
                    }
                }
            }

        }

        throw new IOException("Невозможно послать пакет!", lastEx);

    }

    //-----------------------------------
    // сервисные функции
    //----------------------------------

    /**
     * Функция производит формировние пакета устройству
     *
     * @param cmd  -- байт с командой
     * @param data -- данные
     * @return -- массив байтов с сообщением
     */
    private byte[] formMessage(byte cmd, byte[] data) {

        // Five bytes cover the start, length, command and two checksum bytes. So CMD_POLL with no
        // data gives FC 05 11 followed by the checksum.
        byte dataLen = 5;

        if (data != null) {
            dataLen += data.length;
        }

        byte[] request = new byte[dataLen];

        request[0] = PCK_START;
        request[1] = dataLen;
        request[2] = cmd;

        if (data != null) {
            System.arraycopy(data, 0, request, 3, data.length);
        }

        // The two checksum slots stay zero until this call fills them.
        signCrc16(request);

        return request;

    }

    /**
     * производится расчтёт и подстановка контрольной суммы
     *
     * @param data -- массив байтов
     */
    private void signCrc16(byte[] data) {

        if (data.length < 2) {
            return;
        }

        int crc = makeCrc16(data);

        // The checksum is stored low byte first.
        data[data.length - 2] = (byte) (crc & 0xff);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xff);

    }

    /**
     * функция производит проверку контрольной суммы
     */
    private boolean checkCrc16(byte[] data) {

        if (data.length < 5) {
            return false;
        }

        // makeCrc16 skips the last two bytes, so the same routine serves both signing and
        // checking.
        int crc = makeCrc16(data);

        byte crc1 = (byte) (crc & 0xff);
        byte crc2 = (byte) ((crc >> 8) & 0xff);

        return (data[data.length - 2] == crc1) && (data[data.length - 1] == crc2);

    }

    /**
     * Computes a reflected CRC-16 with polynomial 0x8408, starting value 0 and no final XOR, over
     * every byte except the last two. Arrays shorter than 2 give 0.
     */
    private int makeCrc16(byte[] data) {
        int crc = 0;

        if (data.length < 2) {
            return crc;
        }

        for (int i = 0; i < data.length - 2; i++) {

            crc ^= (0xff & data[i]);

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x1) != 0) {
                    crc >>= 1;
                    crc ^= 0x8408;
                } else {
                    crc >>= 1;
                }
            }

        }

        return crc;
    }
}
