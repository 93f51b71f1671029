/*
 * Frames commands for the acceptor's serial protocol and reads back checked replies. Each frame is
 * STX, total length, control byte, data, ETX and an XOR checksum. The low bit of the control byte
 * alternates between commands through the shared flag, and a reply whose low bit differs from the
 * request's is raised as a NAKException carrying that reply. sendCommand retries transport
 * failures after random pauses but never retries a NAK, and open must be called before sending
 * because the constructor closes the port.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class EbdsConnection {
    /**
     * High nibbles of the control byte for omnibus, download, auxiliary and extended commands; the
     * low bit stays free for the toggle flag.
     */
    public static final int CMD_OMNIBUS = 0x10;
    public static final int CMD_DOWNLOAD = 0x50;
    public static final int CMD_AUXILIARY = 0x60;
    public static final int CMD_EXTENDED = 0x70;

    private static final byte STX = (byte) 2;
    private static final byte ETX = (byte) 3;
    private static final int MAX_LEN = 20;
    private static final int TIMEOUT = 400;

    private int attempts = 5;
    private int attemptsTimeout = 2000;

    private SerialPort port;
    private Logger log;
    // Toggle bit added to the control byte of each command
    private int flag = 0x00;


    /**
     * Lets a caller advance the toggle bit after a NAK, since sendCommand flips it only after a
     * normal return.
     */
    public void reverseFlag() {
        flag ^= 1;
    }

    public EbdsConnection(SerialPort port) {
        log = Logger.getLogger("cashin");
        log.setAdditivity(false);
        if (port == null)
             throw new IllegalArgumentException("Serial port cannot be null");
        // Any open session on the port is closed here, and open() must run before commands are
        // sent.
        port.close();
        this.port = port;
    }

    public void open() throws IOException {
        port.open();
        // After opening, flow control is turned off and both RTS and DTR are raised.
        port.setFlow(Flow.None);
        port.setRTS(true);
        port.setDTR(true);
    }

    public void close() {
        port.close();
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttemptsTimeout() {
        return attemptsTimeout;
    }

    public void setAttemptsTimeout(int attemptsTimeout) {
        this.attemptsTimeout = attemptsTimeout;
    }

    /**
     * Command: 6х 7F 7F 7F
     * Special command used to abort all previously running commands and
     * reset the device into normal mode.
     */
    public void sendReset() throws IOException {
        // Pending bytes are discarded first. If nothing arrives within 400 ms of the first reset,
        // the method returns. Otherwise input is flushed again, one more byte is awaited, and the
        // reset is sent once more with the next toggle bit; read timeouts here end the method
        // quietly instead of failing.
        port.flush(Flush.RxTx);
        byte[] request = formMessage(0x60 + flag, new byte[]{0x7F, 0x7F, 0x7F});
        port.setTimeout(200);
        port.write(request);
        log.debug(">>" + ByteUtils.toString(request));
        // The toggle is advanced here because this path bypasses sendCommand.
        flag ^= 1;
        port.setTimeout(400);
        int b = 0;
        try {
            b = port.readByte();
            log.debug("Byte: " + String.format("0x%02x", b));
        } catch (IOException ex) {
            return;
        }
        port.flush(Flush.RxTx);
        try {
            b = port.readByte();
            log.debug("Byte: " + String.format("0x%02x", b));
        } catch (IOException ex) {
            // Nothing more arrived; the reset is still sent a second time.
        }
        port.setTimeout(200);
        request = formMessage(0x60 + flag, new byte[]{0x7F, 0x7F, 0x7F});
        port.write(request);
        log.debug(">>" + ByteUtils.toString(request));

        try {
            b = port.readByte();
            log.debug("Byte: " + String.format("0x%02x", b));
        } catch (IOException ex) {
            return;
        }
    }

    public byte[] sendCommand(int ctl, byte[] data, Integer timeout) throws IOException {
        return sendCommand(ctl, data, timeout, attempts);
    }

    public byte[] sendCommand(int ctl, byte[] data, Integer timeout, int attemptsNumber) throws IOException {
        // A null timeout means the 400 ms default.
        int to = timeout == null ? TIMEOUT : timeout;
        byte[] responce = _sendCommand(ctl + flag, data, to, attemptsNumber);
        // Runs only when _sendCommand returns, so a NAK or a failure leaves the flag unchanged.
        flag ^= 1;
        return responce;
    }

    private byte[] _sendCommand(int ctl, byte[] data, int timeout, int attemptsNumber) throws IOException {
        IOException lastEx = null;
        // The NAKException handler comes before the general IOException handler, so a NAK passes
        // straight up with no retry. With attemptsNumber 0 the loop never runs, and the final
        // exception has no cause.
        for (int i = 0; i < attemptsNumber; ++i) {
            try {
                byte[] response = sendData(ctl, data, timeout);
                if (response.length == 0) {
                    log.info("Received 0 bytes, which is expected in some cases.");
                }
                return response;
            } catch (NAKException ex) {
                throw ex;
            } catch (IOException ex) {
                lastEx = ex;
                log.error("Ошибка при работе с устройством", ex);
                if (i + 1 < attemptsNumber) {
                    try {
                        // Each retry waits a random 0 to attemptsTimeout-1 ms and then flushes
                        // both directions; Random.nextInt requires attemptsTimeout to be above
                        // zero.
                        Random rnd = new Random();
                        int r = rnd.nextInt(attemptsTimeout);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                        port.flush(Flush.RxTx);
                    } catch (InterruptedException ex1) {
                        // The interrupt status is restored before the interrupted wait is turned
                        // into an IOException.
                        Thread.currentThread().interrupt();
                        throw new IOException(ex1);
                    } catch (IOException ex1) {
                        // Попытаемся продолжить работу
                    }
                }
            }
        }
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    private byte[] sendData(int ctl, byte[] data, int timeout) throws IOException {
        // For control byte 0x10 and data 00 1C 10, the frame is 02 08 10 00 1C 10 03 14.
        byte[] request = formMessage(ctl, data);
        port.setTimeout(200);
        log.debug(">>" + ByteUtils.toString(request));
        port.write(request);
        port.setTimeout(timeout);

        // ожидаем приема начального символа
        int k = 0;
        int b = 0;
        // Reads up to MAX_LEN bytes looking for STX; if the twentieth byte is not STX, the next
        // pass fails.
        do {
            if (++k > MAX_LEN)
                throw new IOException("Стартовый байт не найден");
            b = port.readByte();
        } while (b != STX);

        // The length byte counts the whole frame, so len - 2 bytes follow STX and the length byte;
        // only values 2..250 are accepted.
        int len = port.readByte();
        if (len < 2 || len > 250)
            throw new IOException("Wrong answer len: " + len);
        byte[] rdata = port.read(len - 2);
        byte[] response = new byte[len];
        response[0] = STX;
        response[1] = (byte) (len);
        System.arraycopy(rdata, 0, response, 2, rdata.length);
        log.debug("<<" + ByteUtils.toString(response));
        // The rebuilt frame must end in ETX and a checksum that matches getCrc.
        if (response[response.length - 2] != ETX)
            throw new IOException("В ответе не найден ETX");
        if (response[response.length - 1] != getCrc(response))
            throw new IOException("Неверная контрольная сумма ответа");

        // The reply's low control bit must match the request's. Otherwise the bytes after the
        // length byte, still ending in ETX and checksum, are passed up as a NAK.
        if ((response[2] & 1) != (request[2] & 1)) {
            throw new NAKException(rdata);
        }
        // Bits 1 to 3 of the reply's control byte must be zero.
        if ((response[2] & 0xe) != 0)
            throw new IOException("Неверный DeviceType");
        // A reply identical to the request is rejected as an echo, except for a six-byte frame
        // whose control high nibble is 5.
        if (Arrays.equals(request, response)
                 && !(request[0] == STX && request[1] == 0x06
                 && (request[2]&0xf0)==0x50 ))   // not ack in download mode
            throw new IOException("Распознано echo");

        // The returned array starts at the control byte and leaves out ETX and the checksum.
        byte[] res = new byte[rdata.length - 2];
        System.arraycopy(rdata, 0, res, 0, res.length);

        return res;
    }

    private byte[] formMessage(int ctl, byte[] data) {
        // The frame is five framing bytes plus the data; a null data array gives a five-byte
        // frame.
        byte[] res = new byte[(data == null ? 0 : data.length) + 5];
        res[0] = STX;
        res[1] = (byte) res.length;
        res[2] = (byte)ctl;
        if (data != null)
            System.arraycopy(data, 0, res, 3, data.length);
        res[res.length - 2] = ETX;
        res[res.length - 1] = getCrc(res);
        return res;
    }

    private byte getCrc(byte[] res) {
        byte crc = 0;
        // XOR of every byte from the length byte through the last data byte, leaving out STX, ETX
        // and the checksum itself.
        for (int i = 1; i < res.length - 2; ++i)
            crc ^= res[i] & 0xff;
        return crc;
    }

    /**
     * Keeps the reply bytes so callers can still read the device's answer, such as the block
     * number to resend.
     */
    class NAKException extends IOException {
        private final byte[] reply;

        public NAKException(byte[] reply) {
            this.reply = reply;
        }

        public byte[] getReply() {
            return reply;
        }
    }
}
