/*
 * Frames, sends and verifies one request/reply exchange with the acceptor over a serial port,
 * retrying with a random pause and a port reopen on I/O errors. Every request is built as STX,
 * 0x03, length, command, data and a two-byte CRC. Replies are read as a 3-byte header, then the
 * rest by the length in that header. checkResponse validates the reply and, when asked, sends ACK
 * or NAK frames back on the same port. Callers get only the bytes between header and CRC.
 */
package ru.torteza.hardware.bvr.ccnet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.hdw.WrongCommandException;
import ru.torteza.io.ByteSetReader;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

final class CcnetTransport {
    private static byte STX = 0x02;
    private static byte CMD_STATUS = 0x33;
    private static byte CMD_RESET = 0x30;
    private static byte CMD_GET_IDENTITY = 0x31;
    private static byte CMD_POLL = 0x32;
    private static byte CMD_ENABLE = 0x34;
    private static byte CMD_DISABLE = 0x34;
    private static byte CMD_STACK = 0x35;
    private static byte CMD_RETURN = 0x36;
    private static byte CMD_GET_INFO = 0x37;
    private static byte CMD_GET_BILL_TABLE = 0x41;
    private static byte CMD_EXTENDED = 0x50;

    /**
     * Used for the header read when the caller passes no timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = 1500;

    private final SerialPort port;
    private final Logger log;
    /**
     * Attempts and delay start at 3 and 300 ms; CcnetCommands.initialize lowers them to 1 and 0.
     */
    private int attempts = 3;
    private int retryDelayMs = 300;

    public CcnetTransport(SerialPort port, Logger log) {
        if (port == null) {
            throw new IllegalArgumentException("SerialPort is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.port = port;
        this.log = log;
    }

    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    private int getAttempts() {
        return attempts;
    }

    private int getRetryDelay() {
        return retryDelayMs;
    }

    public final void setRetryDelay(int retryDelay) {
        this.retryDelayMs = retryDelay;
    }

    /**
     * These four helpers fix sendAns and the timeout and then call exchange; only
     * sendCommandWithAck lets the caller turn the acknowledgement off.
     */
    public final byte[] sendCommand(byte cmd) throws IOException {
        return exchange(cmd, null, true, null);
    }

    public final byte[] sendCommandWithTimeout(byte cmd, int timeout) throws IOException {
        return exchange(cmd, null, true, timeout);
    }

    public final byte[] sendCommandWithData(byte cmd, byte[] data) throws IOException {
        return exchange(cmd, data, true, null);
    }

    public final byte[] sendCommandWithAck(byte cmd, byte[] data, boolean hasAnswer) throws IOException {
        return exchange(cmd, data, hasAnswer, null);
    }

    public final byte[] exchange(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException {
        try {
            return exchangeWithRetries(cmd, data, sendAns, timeout);
        } catch (WrongCommandException ex) {
            throw new IOException(ex);
        }
    }

    public final byte[] exchangeWithRetries(byte cmd, byte[] data, boolean sendAns, Integer timeout) throws IOException, WrongCommandException {
        IOException lastEx = null;
        byte[] request = buildFrame(cmd, data);
        // With attempts at 0 the loop is skipped, and the final IOException has no cause.
        for (int i = 0; i < attempts; i++) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(">>" + ByteUtil.toHexString(request));
                }
                port.setTimeout(timeout != null ? timeout : DEFAULT_TIMEOUT_MS);
                port.write(request);
                // The header holds STX, 0x03 and the length of the whole frame, header and CRC
                // included.
                byte[] header = port.read(new ByteSetReader(STX, 3));
                int len = ByteUtil.toUnsigned(header[2]);
                if (len < 4) {
                    throw new IOException("Wrong answer length: " + ByteUtil.toHexString(header));
                }
                // The body timeout grows with frame size, so a 10-byte frame waits 2000 + 10*125 =
                // 3250 ms.
                port.setTimeout(2000 + len * 125);
                byte[] rdata = port.read(len - 3);
                byte[] response = new byte[len];
                System.arraycopy(header, 0, response, 0, header.length);
                System.arraycopy(rdata, 0, response, 3, len - 3);
                if (log.isDebugEnabled()) {
                    log.debug("<<" + ByteUtil.toHexString(response));
                }
                // verify
                checkResponse(request, response, sendAns);
                // strip headers
                byte[] result = new byte[response.length - 5];
                // Drops the 3 header bytes and the 2 CRC bytes, so a 6-byte reply yields one byte.
                System.arraycopy(response, 3, result, 0, result.length);
                return result;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException(ie);
            } catch (IOException err) {
                lastEx = err;
                log.error("I/O error", err);
                // This runs only between attempts: a random pause below retryDelayMs, then the
                // port is reopened. nextInt needs a positive delay, and with the single attempt
                // set by initialize this branch is not reached. A failed reopen just moves on to
                // the next attempt.
                if ((i + 1) < attempts) {
                    try {
                        Random rnd = new Random();
                        int r = rnd.nextInt(retryDelayMs);
                        log.info(new StringBuilder().append("Sleep ").append(r).append(" msec").toString());
                        Thread.sleep(r);
                        port.reopen();
                    } catch (InterruptedException iio) {
                        Thread.currentThread().interrupt();
                        throw new IOException(iio);
                    } catch (IOException ioe) {
                        continue;
                    }
                }
            }
        }
        // Reached when every attempt has failed; the last I/O error is kept as the cause.
        throw new IOException("Невозможно послать пакет!", lastEx);
    }

    /**
     * Frame length is 6 plus the data length, so six data bytes give a 12-byte frame with 0x0C at
     * index 2. At 64 or more data bytes, the length byte is written as 0.
     */
    private static byte[] buildFrame(byte cmd, byte[] data) {
        byte[] request;
        int dataLen = 6;
        boolean oversized = false;
        if (data != null) {
            oversized = data.length >= 64;
            dataLen += data.length;
        }
        request = new byte[dataLen];
        request[0] = STX;
        request[1] = 0x03;
        request[2] = oversized ? (byte) 0x00 : ByteUtil.lowByte(dataLen);
        request[3] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, request, 4, data.length);
        }
        appendCrc(request);
        return request;
    }

    /**
     * The CRC covers every byte but the last two and is stored low byte first.
     */
    private static void appendCrc(byte[] data) {
        if (data.length < 2) {
            return;
        }
        int crc = crc16(data);
        data[data.length - 2] = (byte) (crc);
        data[data.length - 1] = (byte) (crc >> 8);
    }

    private static boolean isCrcValid(byte[] data) {
        if (data.length < 6) {
            return false;
        }
        int crc = crc16(data);
        byte crc1 = (byte) crc;
        byte crc2 = (byte) (crc >> 8);
        return data[data.length - 2] == crc1
                && data[data.length - 1] == crc2;
    }

    /**
     * Bit-reversed CRC-16 with polynomial 0x8408, starting from 0 and shifting right one bit per
     * step.
     */
    private static int crc16(byte[] data) {
        if (data.length < 2) {
            return 0;
        }
        int crc = 0;
        int i, j;
        for (i = 0; i < data.length - 2; i++) {
            crc ^= data[i] & 0xff;
            for (j = 0; j < 8; j++) {
                if ((crc & 0x0001) > 0) {
                    crc >>= 1;
                    crc ^= 0x8408;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    private void checkResponse(byte[] request, byte[] response, boolean sendAns) throws IOException, InterruptedException, WrongCommandException {
        // A reply equal to the request is taken as the port echoing the request, and it fails the
        // attempt.
        if ((request[4] != CMD_RESET) && Arrays.equals(request, response)) {
            throw new IOException("Echo detected: " + ByteUtil.toHexString(request));
        }
        // On a bad CRC, the device gets a NAK frame (command 0xFF) after 20 ms when
        // acknowledgement is on, and the attempt fails.
        if (!isCrcValid(response)) {
            Thread.sleep(20);
            if (sendAns) {
                port.write(buildFrame(ByteUtil.lowByte(0xFF), null));
            }
            throw new IOException("Wrong responce CRC: " + ByteUtil.toHexString(response));
        }
        // A one-byte payload of 0xFF is a NAK and fails the attempt so it can be retried; 0x30 is
        // a wrong-command reply and is not retried.
        if ((response.length == 6) && (ByteUtil.toUnsigned(response[3]) == 0xFF)) {
            throw new IOException("Nak received");
        }
        if ((response.length == 6) && (ByteUtil.toUnsigned(response[3]) == 0x30)) { // WRONG_COMMAND
            throw new WrongCommandException();
        }
        // Only a reply that passed every check is acknowledged, with a frame whose command byte is
        // 0x00.
        if (sendAns) {
            port.write(buildFrame((byte) 0x00, null));
        }
    }

    private void backoff(int attempt) throws IOException {
        if ((attempt + 1) < attempts) {
            try {
                Random rnd = new Random();
                int r = rnd.nextInt(retryDelayMs);
                log.info(new StringBuilder().append("Sleep ").append(r).append(" msec").toString());
                Thread.sleep(r);
                port.reopen();
            } catch (InterruptedException iio) {
                Thread.currentThread().interrupt();
                throw new IOException(iio);
            } catch (IOException ioe) {
                // ignore
            }
        }
    }
}
