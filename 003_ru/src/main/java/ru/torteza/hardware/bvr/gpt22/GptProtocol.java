/*
 * Frames GPT commands and runs request-reply exchanges with retries over a serial port. A packet
 * is STX, total length, command or status code, optional data, and a checksum that makes all bytes
 * sum to zero modulo 256. transact builds the packet once, then repeats flush, write, read and
 * check until it gets an OK or echoed reply, runs out of attempts, or receives ten NAKs. configure
 * changes the attempt count and default timeout for later calls.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.io.ByteSetReader;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

final class GptProtocol {
    private static final byte STX = 0b10;
    private static final byte STATUS_OK = 0;
    private static final byte STATUS_NAK = -1;
    private static final byte SYNC_BYTE = 0b01010101;

    private final SerialPort port;
    private final Logger log;
    /**
     * Defaults until configure is called; timeout is used whenever a call gives no timeout of its
     * own.
     */
    private int attemptCount = 3;
    private int retryDelayMax = 500;
    private int timeout = 750;

    public GptProtocol(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    private void openPort() throws IOException {
        port.open();
    }

    private void closePort() {
        port.close();
    }

    // The given attempt count and default timeout are applied
    public final void configure(int attemptCount, int defaultTimeout) {
        // retryDelayMax keeps its value.
        this.attemptCount = attemptCount;
        this.timeout = defaultTimeout;
    }

    public final byte[] send(int cmd) throws IOException {
        return transact(cmd, null, null);
    }

    public final byte[] send(int cmd, byte[] data) throws IOException {
        return transact(cmd, data, null);
    }

    public final byte[] transact(int cmd, byte[] data, Integer requestTimeout) throws IOException {
        IOException last = null;
        byte[] request = buildPacket(cmd, data);

        try {
            int attempt = 0;
            int nak = 0;
            // NAKs do not use up attempts but are capped at ten, each followed by a one-second
            // sleep, so a device that keeps answering NAK holds the caller for at least ten
            // seconds.
            while (attempt < attemptCount && nak < 10) {
                try {
                    // Stale bytes are discarded in both directions so that the reply read next
                    // belongs to this request.
                    port.flush(Flush.RxTx);
                    if (log.isDebugEnabled()) {
                        log.debug(">>" + ByteUtil.toHexString(request));
                    }
                    port.setTimeout(requestTimeout != null ? requestTimeout : this.timeout);
                    port.write(request);

                    byte[] hdr = port.read(new ByteSetReader(STX, 2));

                    // The second header byte is the total packet length, counting STX, itself and
                    // the checksum; below 4 there is no room for a code and a checksum.
                    int len = ByteUtil.toUnsigned(hdr[1]);
                    log.debug("answer len=" + len);
                    if (len < 4) {
                        throw new IOException("Wrong answer length: " + len);
                    }
                    // The remaining len-2 bytes are read and joined to the header so the checksum
                    // covers the whole packet.
                    byte[] ans = port.read(len - 2);
                    byte[] full = new byte[len];
                    System.arraycopy(hdr, 0, full, 0, hdr.length);
                    System.arraycopy(ans, 0, full, 2, ans.length);

                    if (log.isDebugEnabled()) {
                        log.debug("<< " + ByteUtil.toHexString(full));
                    }

                    if (checksum(full) != full[full.length - 1]) {
                        throw new IOException("CRC is not valid: " + ByteUtil.toHexString(full));
                    }

                    byte code = full[2];
                    if (code == STATUS_NAK) {
                        nak++;
                        log.info("NAK, sleep 1 second");
                        last = new IOException("NAK");
                        Thread.sleep(1000);
                    } else if (code == STATUS_OK || code == cmd) {
                        // The payload lies between the code byte and the checksum, so a 7-byte
                        // reply yields 3 bytes.
                        byte[] result = new byte[full.length - 4];
                        System.arraycopy(full, 3, result, 0, result.length);
                        if (log.isDebugEnabled()) {
                            log.debug("<< data=" + ByteUtil.toHexString(result));
                        }
                        return result;
                    } else {
                        // Any other code counts as an I/O failure and uses up an attempt.
                        throw new IOException("Wrong answer: " + ByteUtil.toHexString(full));
                    }
                } catch (IOException ex) {
                    // With three attempts only the first failure sleeps: after it attempt is 1 and
                    // 2 < 3 holds, but after the second 3 < 3 is false.
                    attempt += 1;
                    log.info("IO error " + ex.getMessage());
                    last = ex;
                    // Random back-off of under retryDelayMax ms. With an attemptCount of 1, it
                    // never sleeps.
                    if ((attempt + 1) < attemptCount) {
                        Random rnd = new Random();
                        int r = rnd.nextInt(retryDelayMax);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }

        // Reached when the attempts or the NAK cap run out; the last error, an I/O failure or the
        // NAK marker, becomes the cause.
        throw new IOException("IO erron on " + attemptCount + " attempts", last);
    }

    private byte[] buildPacket(int cmd, byte[] data) {
        byte[] req = new byte[4 + (data == null ? 0 : data.length)];
        req[0] = STX;
        // The length byte counts the whole packet including the checksum, so a command without
        // data has length 4.
        req[1] = ByteUtil.toByte(req.length);
        req[2] = ByteUtil.toByte(cmd);
        if (data != null) {
            System.arraycopy(data, 0, req, 3, data.length);
        }
        req[req.length - 1] = checksum(req);
        return req;
    }

    private static byte checksum(byte[] packet) {
        byte crc = 0;
        for (int i = 0; i < (packet.length - 1); ++i) {
            crc += packet[i];
        }
        // Example: command 0x36 without data gives 02 04 36, which sums to 0x3C, so the checksum
        // is 0xC4 and the four bytes sum to 0x100.
        return (byte) (256 - crc);
    }
}
