/*
 * Frames commands for a serial bill validator and runs the request-response exchange with retries.
 * formMessage builds a frame of start byte 0xfc, total length, command, optional data and a CRC-16
 * trailer. sendCommand2 writes it, reads the reply by start byte and length, checks its CRC and
 * error codes, sends an acknowledgement frame and returns the bytes between length and CRC. Failed
 * tries are repeated up to attempts times, with a pause and port reopen between them; sendCommand
 * turns a WrongCommandException into an IOException.
 */
package ru.torteza.hardware.bvr.tbv100;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.StartStorage;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;


public class Connector {
    public static final byte CMD_POLL = 0x11;
    public static final byte CMD_RESET = 0x40;
    public static final byte CMD_ENABLE = (byte) 0xc3;
    /**
     * Same code as CMD_ENABLE; the argument byte sent with it selects the state.
     */
    public static final byte CMD_DISABLE = (byte) 0xc3;
    public static final byte CMD_STACK = 0x41;
    public static final byte CMD_RETURN = 0x43;
    public static final byte CMD_IDENTIFICATION = (byte) 0x88;
    public static final byte CMD_BOOT = (byte) 0x89;
    public static final byte CMD_ENABLEBILLTYPES = (byte) 0xC0;
    public static final byte CMD_SECURE = (byte) 0xC1;
    public static final byte CMD_SETTING_REQ = (byte) 0x8B;
    public static final byte PCK_START = (byte) 0xfc;

    /**
     * Number of tries per command; with 0 or less the loop is skipped and the final IOException is
     * thrown with no cause.
     */
    private int attempts = 5;
    /**
     * Passed to port.setTimeout at the start of every attempt.
     */
    private int ioTimeout = 4000;
    /**
     * Milliseconds to sleep before reopening the port after a failed attempt.
     */
    private int attemptPause = 300;


    private SerialPort port;
    private Logger log;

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

    public final byte[] sendCommand(byte cmd) throws IOException {
        return sendCommand(cmd, null);
    }

    public final byte[] sendCommand(byte cmd, byte[] data) throws IOException {
        try {
            return sendCommand2(cmd, data);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }


    public final byte[] sendCommand2(byte cmd, byte[] data) throws IOException, WrongCommandException {
        Exception lastEx = null;
        final byte[] request = formMessage(cmd, data);
        for (int i = 0; i < attempts; i++) {

            try {
                /*
                Отсылка команды
                */
                log.debug("--------------------------------------------");
                log.debug(">> " + BU.toString(request));
                // Both buffers are flushed first so bytes left from an earlier exchange are not
                // read as this reply.
                port.flush(Flush.RxTx);
                port.setTimeout(ioTimeout);
                // отсылаем запрос
                port.write(request);
                // читаем стартовый байт R
                port.read(new StartStorage(PCK_START, 1));

                byte[] rdata = port.read(1);
                // читаем длинну сообщения
                final byte len = rdata[0];
                log.debug("<< длина ответа: " + BU.toString(rdata));
                // The length byte counts the whole frame, including the start and length bytes
                // already read, so l - 2 bytes remain; for l = 5 three more bytes are read, the
                // code byte and two CRC bytes.
                final int l = BU.c(len);
                if (l < 2) {
                    throw new IOException("Неверная длина ответа: " + l);
                }
                // читаем само сообщения с 2 байтами контрольной суммы
                rdata = port.read(l - 2);
                final byte[] response = new byte[l];
                response[0] = PCK_START;
                response[1] = len;
                System.arraycopy(rdata, 0, response, 2, l - 2);
                log.debug("<<: " + BU.toString(response));

                // проверяем црц
                if (!checkCrc16(response)) {

                    // ждем перед возникновением ошибкой
                    Thread.sleep(20);
                    throw new IOException("Контрольная сумма входящего пакета не совпала");
                }
                // устройство не приняло контрольную сумму запроса
                if (response[2] == 0x4a) {
                    throw new IOException("Контрольная сумма исходящего пакета не совпала");
                }
                // Neither 0x4a nor 0x4b replies are acknowledged, because the method leaves before
                // the 0x50 frame is written.
                if (response[2] == 0x4b) {
                    throw new WrongCommandException("Wrong cmd, request: " + BU.toString(request));
                }
                // отсылаем подтверждение прочтения ответа
                port.write(formMessage((byte) 0x50, null));
                // отрезаем стартовый байт, длинну сообщения и контрольные байты
                final byte[] result = new byte[response.length - 4];
                // For a frame of length 7 the result holds bytes 2 to 4: the code byte and two
                // data bytes.
                for (int z = 0; z < response.length - 4; z++) {
                    result[z] = response[z + 2];
                }
                log.debug("<|: " + BU.toString(result));
                // возвращаем данные
                return result;
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the port closed; lastEx is left unchanged and
                // the loop moves on to the next attempt.
                Thread.currentThread().interrupt();
                port.close();
            } catch (IOException ex) {
                lastEx = ex;
                log.error("Attemp " + i + " error " + ex.getMessage());
                // The pause and reopen happen only when another attempt follows; a failed reopen
                // is ignored and left for the next attempt's I/O to report.
                if (i + 1 < attempts)
                    try {
                        Thread.sleep(attemptPause);
                        close();
                        open();
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException e1) {
                        //port closed, nothing to do
                    }
            }
        }
        // Reached when all attempts fail or an interrupt arrives during the pause; the last I/O
        // error, if any, becomes the cause.
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    private static final int MAX_LEN = 20;

    private byte[] formMessage(byte cmd, byte[] data) {
        // Five bytes cover start, length, command and two CRC bytes, so a poll with no data is 5
        // bytes and disable with one argument byte is 6.
        byte dataLen = 5;
        if (data != null) {
            dataLen += data.length;
        }
        // формируем пакет с запросом
        final byte[] request = new byte[dataLen];
        request[0] = PCK_START;
        request[1] = dataLen;
        request[2] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 3, data.length);
        }
        signCrc16(request);
        return request;
    }


    /**
     * Writes the CRC of all but the last two bytes into those two bytes, low byte first; arrays
     * under two bytes are left as they are.
     */
    private void signCrc16(byte[] data) {
        if (data.length < 2)
            return;
        int crc = makeCrc16(data);
        data[data.length - 2] = (byte) (crc & 0xff);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xff);
    }

    private boolean checkCrc16(byte[] data) {
        if (data.length < 5) {
            return false;
        }
        int crc = makeCrc16(data);
        byte crc1 = (byte) (crc & 0xff);
        byte crc2 = (byte) ((crc >> 8) & 0xff);
        // Recomputes the CRC over all but the last two bytes and compares it with them, low byte
        // first.
        return data[data.length - 2] == crc1 && data[data.length - 1] == crc2;
    }


    /**
     * Reflected CRC-16 with polynomial 0x8408 and initial value 0, taking each byte low bit first
     * over every byte except the trailing two; arrays shorter than two bytes give 0.
     */
    private int makeCrc16(byte[] data) {
        int crc = 0;
        if (data.length < 2)
            return crc;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= 0xff & data[i];
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = crc >> 1;
                    crc ^= 0x8408;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
}
