/*
 * Frames packets for the device and exchanges them over a serial port. buildFrame lays out each
 * request, and transact writes it and checks the reply's length, ETX, checksum and device type,
 * and that the reply is not an echo. sendWithRetry repeats transact with random pauses.
 * sendAndReceive and sendFrame add the shared sequenceBit to the control code and flip it only
 * after an exchange succeeds.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class EbdsProtocol {

    private static int ctlCode16 = 0x10;
    private static int ctlCode80 = 0x50;
    private static int ctlCode96 = 0x60;
    private static int ctlCode112 = 0x70;

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    private final SerialPort port;
    private final int deviceType;
    private final Logger log;

    /**
     * These are, in order: the number of tries per send, the upper bound in ms for the random
     * pause between tries, and the reply timeout used when a caller passes null.
     */
    private int attempts = 5;

    private int retryDelay = 2000;
    private int defaultTimeout = 1000;

    private static final int readDelay = 20;

    /**
     * Alternates between 0 and 1; a send that throws leaves it unchanged, so the next send reuses
     * the same bit.
     */
    private int sequenceBit = 0;

    public EbdsProtocol(SerialPort port, int deviceType, Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.deviceType = deviceType;
        this.port = port;
        this.log = log;
    }

    private int getAttempts() {
        return attempts;
    }

    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    private int getRetryDelay() {
        return retryDelay;
    }

    public final void setDefaultTimeout(int timeout) {
        this.defaultTimeout = timeout;
    }

    public final void setRetryDelay(int delay) {
        this.retryDelay = delay;
    }

    public final void toggleSequence() {
        sequenceBit = sequenceBit ^ 1;
    }

    /**
     * Retries NAK replies as well as I/O errors and always checks for an echo. It returns the
     * payload: the control byte with its low four bits cleared, then the data.
     */
    public final byte[] sendAndReceive(int ctl, byte[] data, Integer timeout) throws IOException {
        int effectiveTimeout = ((timeout == null) ? this.defaultTimeout : timeout);
        Reply response = this.sendWithRetry(ctl + this.sequenceBit, data, true, true, effectiveTimeout);
        log.debug("!!" + response);
        this.sequenceBit = this.sequenceBit ^ 1;
        return response.getData();
    }

    /**
     * A NAK reply is returned rather than retried, and echo checking is left to the caller.
     */
    public final Reply sendFrame(int ctl, byte[] data, boolean checkEcho, Integer timeout) throws IOException {
        int effectiveTimeout = ((timeout == null) ? this.defaultTimeout : timeout);
        Reply response = this.sendWithRetry(ctl + this.sequenceBit, data, false, checkEcho, effectiveTimeout);
        this.sequenceBit = this.sequenceBit ^ 1;
        return response;
    }


    /**
     * Calls transact up to attempts times with the same control byte. With attempts of 0 or less
     * nothing is sent and the IOException has no cause; an interrupt during a pause restores the
     * interrupt flag and aborts the send.
     */
    private Reply sendWithRetry(int ctl, byte[] data, boolean retryOnNak, boolean checkEcho, int timeout) throws IOException {
        IOException lastEx = null;
        int attempt;
        for (attempt = 0; attempt < this.attempts; ++attempt) {
            try {
                Reply reply = this.transact(ctl, data, checkEcho, timeout);
                if (reply.isNak() && retryOnNak) {
                    throw new IOException("Nak " + reply);
                }
                return reply;
            } catch (IOException e) {
                lastEx = e;
                this.log.error("Error on write data ", e);
                // random back-off before the next attempt
                if (attempt + 1 < this.attempts && this.retryDelay > 0) {
                    // No pause follows the last try. With retryDelay 2000 each pause is 0 to 1999
                    // ms, and a delay of 0 skips the pause because nextInt needs a positive bound.
                    try {
                        int sleep = new Random().nextInt(this.retryDelay);
                        this.log.info("Sleep " + sleep + " msec");
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException(ex);
                    }
                }
            }
        }
        throw new IOException("Can't send packet", lastEx);
    }

    /**
     * Writes one frame with control 0x60 plus the sequence bit and logs whatever tryRead returns,
     * with no framing checks or retries; the sequence bit flips afterwards.
     */
    public final void sendOnly(int ctl, byte[] data, int timeout) throws IOException {
        byte[] request = this.buildFrame(ctlCode96 + this.sequenceBit, data);
        this.port.setTimeout(200);
        this.log.info(">>" + ByteUtils.bytesToHexSpaced(request));
        this.port.write(request);
        this.port.setTimeout(5000);
        byte[] res = this.port.tryRead();
        this.log.info("<<" + ByteUtils.bytesToHexSpaced(res));
        this.sequenceBit = this.sequenceBit ^ 1;
    }

    /**
     * Flushes both directions first so stale bytes are not read as the reply. The length byte must
     * be 5 to 254, and len - 2 bytes follow; for example, len 11 reads 9 bytes and yields a 7-byte
     * payload without the ETX and checksum.
     */
    private Reply transact(int ctl, byte[] data, boolean checkEcho, int timeout) throws IOException {
        byte[] request = this.buildFrame(ctl, data);
        this.port.setTimeout(200);
        if (this.log.isDebugEnabled()) {
            this.log.debug(">>" + ByteUtils.bytesToHexSpaced(request));
        }

        this.port.flush(Flush.RxTx);
        this.port.write(request);
        this.port.setTimeout(timeout);
        this.port.read(1, STX, 20);

        int len = 0;
        if ((len = this.port.readByte()) >= 5 && len <= 254) {
            byte[] rdata = this.port.read(len - 2);
            byte[] response;
            System.arraycopy(rdata, 0, response = new byte[len], 2, rdata.length);
            response[0] = EbdsProtocol.STX;
            response[1] = (byte) len;
            if (this.log.isDebugEnabled()) {
                this.log.debug("<<" + ByteUtils.bytesToHexSpaced(response));
            }

            if (response[len - 2] != ETX) {
                throw new IOException("ETX is not found");
            }

            if (response[len - 1] != computeChecksum(response)) {
                throw new IOException("Response CRC is wrong");
            }

            if ((response[2] & 0xE) != this.deviceType) {
                throw new IOException("Wrong DeviceType");
            }

            // A reply identical to the request is the line echoing the request back, not an answer
            // from the device.
            if (checkEcho && Arrays.equals(request, response)) {
                throw new IOException("Echo detect");
            }

            byte[] res = new byte[rdata.length - 2];
            System.arraycopy(rdata, 0, res, 0, res.length);
            res[0] = (byte) (res[0] & 240);
            // The flag passed to Reply is true when bit 0 of the reply's control byte differs from
            // that of the request.
            return new Reply(res, (response[2] & 1) != (request[2] & 1));

        } else {
            throw new IOException("Wrong answer len: " + len);
        }
    }

    /**
     * For example, three data bytes give an 8-byte frame: length byte 8, ETX at index 6 and the
     * checksum at index 7; null data gives 5 bytes.
     */
    private byte[] buildFrame(int ctl, byte[] data) {
        // STX, length, control, data..., ETX, checksum
        byte[] res = new byte[data == null ? 5 : data.length + 5];
        res[0] = EbdsProtocol.STX;
        res[1] = (byte) res.length;
        res[2] = (byte) (ctl | this.deviceType);
        if (data != null) {
            System.arraycopy(data, 0, res, 3, data.length);
        }

        res[res.length - 2] = EbdsProtocol.ETX;
        res[res.length - 1] = computeChecksum(res);
        return res;
    }

    // XOR of all bytes between STX and ETX
    private static byte computeChecksum(byte[] res) {
        byte crc = 0;
        // Covers indexes 1 to length - 3, that is, the length, control and data bytes; for
        // example, 0x05 and 0x10 give 0x15.
        for (int i = 1; i < res.length - 2; ++i) {
            crc ^= res[i] & 255;
        }
        return crc;
    }
}
