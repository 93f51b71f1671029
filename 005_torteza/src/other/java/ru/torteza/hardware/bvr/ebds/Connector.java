/*
 * Talks to a bill validator over a serial port using framed packets: STX, total length, control
 * byte, payload, ETX and an XOR checksum. formMessage builds each frame and sendData writes it,
 * then reads and validates the reply. _sendCommand wraps sendData in a retry loop with random
 * pauses. The low bit of the control byte comes from the shared flag, which each public send
 * toggles, so calls must be made one after another on a single instance.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * @see ru.torteza.hardware.bvr.ebds.Api
 */
public class Connector {
    public static final int CMD_OMNIBUS = 0x10;
    public static final int CMD_DOWNLOAD = 0x50;
    public static final int CMD_AUXILIARY = 0x60;
    public static final int CMD_EXTENDED = 0x70;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final int MAX_LEN = 0x14;
    private final SerialPort port;
    private final Logger log;
    /**
     * Number of tries per command; if zero or less, the loop never sends and the IOException has
     * no cause.
     */
    private int attempts = 5;
    /**
     * Upper bound in milliseconds for the random pause between failed tries; zero or less disables
     * pausing.
     */
    private int attemptsPause = 2000;
    private int attemptsTimeout = 1000;
    /**
     * Alternating bit added to every control byte; it is toggled after each sent command.
     */
    private int flag = 0;

    public Connector(SerialPort port, Logger log) {
        if (port == null) throw new NullPointerException("SerialPort is null");
        if (log == null) throw new NullPointerException("Logger is null");
        this.port = port;
        this.log = log;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttemptsPause() {
        return attemptsPause;
    }

    public void setAttemptsTimeout(int timeout) {
        attemptsTimeout = timeout;
    }

    public void setAttemptsPause(int attemptsTimeout) {
        this.attemptsPause = attemptsTimeout;
    }

    public void reverseFlag() {
        flag = flag ^ 1;
    }

    /**
     * Retries on a NAK as well as on I/O errors and returns only the reply payload. The flag flips
     * only if a reply was obtained, because an exception skips the toggle.
     */
    public byte[] sendCommand(int ctl, byte[] data, Integer timeout) throws IOException {
        int to = timeout == null ? attemptsTimeout : timeout;
        Reply responce = _sendCommand(ctl + flag, data, true, true, to);
        flag = flag ^ 1;
        return responce.getData();
    }

    /**
     * Unlike the other overload, a NAK is returned to the caller rather than retried.
     */
    public Reply sendCommand(int ctl, byte[] data, boolean checkEcho, Integer timeout) throws IOException {
        int to = timeout == null ? attemptsTimeout : timeout;
        Reply responce = _sendCommand(ctl + flag, data, false, checkEcho, to);
        flag = flag ^ 1;
        return responce;
    }

    private Reply _sendCommand(int ctl, byte[] data, boolean retryOnNak, boolean checkEcho, int timeout) throws IOException {
        IOException lastEx = null;
        for (int i = 0; i < attempts; i++) {
            try {
                Reply r = sendData(ctl, data, checkEcho, timeout);
                if (r.isNak() && retryOnNak) {
                    throw new IOException("Nak " + r);//Повторяем, если только включен Retry on NAK
                } else return r;
            } catch (IOException ex) {
                lastEx = ex;
                log.error("Error on write data ", ex);
                if (i + 1 < attempts && attemptsPause > 0) {
                    try {
                        Random rnd = new Random();
                        // A random delay below attemptsPause is used, and none after the last try.
                        // With a pause of 2000, each wait lies between 0 and 1999 ms.
                        int r = rnd.nextInt(attemptsPause);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    } catch (InterruptedException ex1) {
                        // Restores the interrupt status before aborting the whole command.
                        Thread.currentThread().interrupt();
                        throw new IOException(ex1);
                    }
                }
            }
        }
        throw new IOException("Can't send packet", lastEx);
    }

    /**
     * Напрямую посылает команду без повторов и проверки ответа. Ответ только записывается в лог.
     *
     * @throws IOException
     */
    public void onlySendCommand(int ctl, byte[] data, int timeout) throws IOException {
        byte[] request = formMessage(ctl + flag, data);
        port.setTimeout(200);

        log.info(">>" + BU.toString(request));
        port.write(request);

        port.setTimeout(timeout);
        byte[] res = port.tryRead();
        log.info("<<" + BU.toString(res));

        // The flag toggles even though the reply is never checked.
        flag = flag ^ 1;//Переключаем бит
    }

    private Reply sendData(int ctl, byte[] data, boolean checkEcho, int timeout) throws IOException {
        byte[] request = formMessage(ctl, data);
        port.setTimeout(200);
        if (log.isDebugEnabled())
            log.debug(">>" + BU.toString(request));
        // Discards stale bytes in both directions so an old frame is not read as this reply.
        port.flush(Flush.RxTx);
        port.write(request);
        port.setTimeout(timeout);
        port.read(1, STX, 0x14);
        int len = port.readByte();
        // The length byte counts the whole frame; five is the smallest frame, an empty payload.
        if (len < 0x05 || len > 0xFE)
            throw new IOException("Wrong answer len: " + len);

        // The STX and length bytes are already consumed, so only len-2 bytes remain.
        byte[] rdata = port.read(len - 2);
        byte[] response = new byte[len];
        response[0] = STX;
        response[1] = BU.c(len);
        System.arraycopy(rdata, 0, response, 2, rdata.length);
        if (log.isDebugEnabled())
            log.debug("<<" + BU.toString(response));

        if (response[response.length - 2] != ETX)
            throw new IOException("ETX is not found");

        if (response[(response.length - 1)] != getCrc(response))
            throw new IOException("Response CRC is wrong");

        // Bits 1 to 3 of the reply control byte must be zero.
        if ((response[2] & 0x0e) != 0)
            throw new IOException("Wrong DeviceType");

        // A reply identical to the request is treated as the line echoing the frame back.
        if (checkEcho && Arrays.equals(request, response))
            throw new IOException("Echo detect");

        // Drops ETX and the checksum, keeping the control byte at index 0 and then the payload.
        byte[] res = new byte[rdata.length - 2];
        System.arraycopy(rdata, 0, res, 0, res.length);
        // Keeps only the high nibble of the control byte, removing the ack and type bits.
        res[0] = BU.c(res[0] & 0xf0);
        // The reply is a NAK when its ack bit differs from the bit that was sent.
        return new Reply(res, ((response[2] & 1) != (request[2] & 1)));
    }

    private byte[] formMessage(int ctl, byte[] data) {
        // A 3-byte payload gives an 8-byte frame: length 8, ETX at index 6 and the checksum at
        // index 7.
        byte[] res = new byte[(data == null ? 0 : data.length) + 5];
        res[0] = STX;
        res[1] = BU.c(res.length);
        res[2] = BU.c(ctl);
        if (data != null)
            System.arraycopy(data, 0, res, 3, data.length);
        res[res.length - 2] = ETX;
        res[res.length - 1] = getCrc(res);
        return res;
    }

    private byte getCrc(byte[] res) {
        byte crc = 0;
        // XOR runs from the length byte up to the byte before ETX, excluding STX, ETX and the
        // checksum itself.
        for (int i = 1; i < res.length - 2; i++)
            crc = (byte) (crc ^ ((int) res[i] & 0xff));
        return crc;
    }
}
