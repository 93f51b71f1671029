/*
 * Frames commands for a serial bill validator and exchanges them over a SerialPort. formMessage
 * builds a frame of STX, length, control byte (ctl ORed with deviceType), payload, ETX and an XOR
 * checksum. sendData writes that frame, reads the reply and checks its framing, checksum, device
 * type and echo. _sendCommand retries sendData with random pauses between tries. The public send
 * methods add the toggle flag to ctl and flip it after each exchange that returns, so consecutive
 * requests alternate bit 0 of the control byte; that flag is state shared by every call on one
 * Connector.
 */
package ru.torteza.hardware.bvr.ebds;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class Connector {
    /**
     * Command codes sit in the high nibble, leaving the low bits free for deviceType and the
     * toggle bit; sendData clears the low nibble of the reply's control byte so callers see the
     * same kind of value.
     */
    public static final int CMD_OMNIBUS = 0x10;
    public static final int CMD_DOWNLOAD = 0x50;
    public static final int CMD_AUXILIARY = 0x60;
    public static final int CMD_EXTENDED = 0x70;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * Passed together with STX to port.read when looking for the start of a reply.
     */
    private static final int MAX_LEN = 0x14;
    private final SerialPort port;
    private final int deviceType;
    private final Logger log;
    /**
     * Number of tries in _sendCommand; zero or less means no exchange is attempted and "Can't send
     * packet" is thrown with a null cause.
     */
    private int attempts = 5;
    /**
     * Exclusive upper bound in milliseconds of the random sleep between tries; zero or less
     * disables the sleep.
     */
    private int attemptsPause = 2000;
    /**
     * Reply timeout used whenever a caller passes a null timeout.
     */
    private int attemptsTimeout = 1000;
    /**
     * Always 0 or 1 and added to ctl, so it sets bit 0 of the control byte: CMD_OMNIBUS with flag
     * 1 is sent as 0x11.
     */
    private int flag = 0;

    public Connector(SerialPort port, int deviceType, Logger log) {
        if (port == null) {
            throw (new NullPointerException("SerialPort is null"));
        }
        if (log == null) {
            throw (new NullPointerException("Logger is null"));
        }
        this.deviceType = deviceType;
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
        this.attemptsTimeout = timeout;
    }

    /**
     * Despite the parameter name, this sets the retry pause, not the reply timeout.
     */
    public void setAttemptsPause(int attemptsTimeout) {
        this.attemptsPause = attemptsTimeout;
    }
    
    /**
     * Flips the toggle without sending, so the next request goes out with the other bit-0 value.
     */
    public void reverseFlag() {
        flag ^= 1;
    }

    /**
     * Returns only the payload. A NAK reply is treated as a failure and retried, and echo checking
     * is always on. When every try fails, the exception propagates before the flag flip, so the
     * next call reuses the same toggle bit.
     */
    public byte[] sendCommand(int ctl, byte[] data, Integer timeout) throws IOException {
        int to = timeout == null ? attemptsTimeout : timeout;
        Reply response = _sendCommand(ctl + flag, data, true, true, to);
        log.debug("!!" + response.toString());
        flag ^= 1;
        return response.getData();
    }
    /**
     * Returns the whole Reply so the caller can inspect a NAK, which is not retried here; echo
     * checking is up to the caller.
     */
    public Reply sendCommand(int ctl, byte[] data, boolean checkEcho, Integer timeout) throws IOException {
        int to = timeout == null ? attemptsTimeout : timeout;
        Reply response = _sendCommand(ctl + flag, data, false, checkEcho, to);
        flag ^= 1;
        return response;
    }

    /**
     * Each try resends the same ctl, so retries repeat the toggle bit instead of advancing it; the
     * last IOException becomes the cause of the final failure.
     */
    private Reply _sendCommand(int ctl, byte[] data, boolean retryOnNak, boolean checkEcho, int timeout) throws IOException {
        IOException lastEx = null;
        for (int i = 0; i < attempts; i++) {
            try {
                Reply r = sendData(ctl, data, checkEcho, timeout);
                if (r.isNak() && retryOnNak) {
                    throw new IOException("Nak " + r);
                }
                return r;
            } catch (IOException ex) {
                lastEx = ex;
                log.error("Error on write data ", ex);
                // No pause after the final try, so a failed call never ends on a sleep.
                if (i + 1 < attempts) {
                    if (attemptsPause > 0) {
                        try {
                            Random rnd = new Random();
                            // nextInt needs a positive bound, which the check above guarantees;
                            // the pause lies in [0, attemptsPause).
                            int r = rnd.nextInt(attemptsPause);
                            log.info("Sleep " + r + " msec");
                            Thread.sleep(r);
                        } catch (InterruptedException ex1) {
                            // Restores the interrupt status before aborting, so the caller's loop
                            // can still see the interruption.
                            Thread.currentThread().interrupt();
                            throw new IOException(ex1);
                        }
                    }
                }
            }
        }
        throw new IOException("Can't send packet", lastEx);
    }
    
    /**
     * Sends without a port flush, retries or reply validation; the reply is only logged, and the
     * flag flips as long as the write and read do not throw.
     */
    public void onlySendCommand(int ctl, byte[] data, int timeout) throws IOException {
        byte [] request = formMessage(ctl + flag, data);
        port.setTimeout(200);
        log.info(">>" + ByteUtils.bytesToHexSpaced(request));
        port.write(request);
        port.setTimeout(timeout);
        byte [] res = port.tryRead();
        log.info("<<" + ByteUtils.bytesToHexSpaced(res));
        flag ^= 1;
    }

    private Reply sendData(int ctl, byte[] data, boolean checkEcho, int timeout) throws IOException {
        byte[] request = formMessage(ctl, data);
        // A short timeout covers the write; the caller's timeout applies only while waiting for
        // the reply.
        port.setTimeout(200);
        if (log.isDebugEnabled()) {
            log.debug(">>" + ByteUtils.bytesToHexSpaced(request));
        }
        // Drops stale bytes in both directions so a leftover frame is not read as this reply.
        port.flush(Flush.RxTx);
        port.write(request);
        port.setTimeout(timeout);
        port.read(1, STX, MAX_LEN);
        // The byte after the start marker is the total frame length, STX and CRC included.
        int len = port.readByte();
        // Five bytes is the smallest frame: STX, length, control, ETX and CRC with an empty
        // payload.
        if ((len < 5) || (len > 254)) {
            throw new IOException("Wrong answer len: " + len);
        }
        // Reads everything after STX and the length byte; for length 11 that is 9 bytes: control,
        // six data bytes, ETX, CRC.
        byte[] rdata = port.read(len - 2);
        byte[] response = new byte[len];
        // STX and the length are put back by hand so that ETX and CRC sit at the same offsets as
        // in formMessage and getCrc covers the same span.
        response[0] = STX;
        response[1] = ByteUtils.toByte(len);
        System.arraycopy(rdata, 0, response, 2, rdata.length);
        if (log.isDebugEnabled()) {
            log.debug("<<" + ByteUtils.bytesToHexSpaced(response));
        }
        if (response[response.length - 2] != ETX) {
            throw new IOException("ETX is not found");
        }
        if (response[response.length - 1] != getCrc(response)) {
            throw new IOException("Response CRC is wrong");
        }
        if ((response[2] & 0x0E) != deviceType) {
            throw new IOException("Wrong DeviceType");
        }
        // A reply byte-for-byte equal to the request means the line returned the request itself
        // rather than a device answer.
        if (checkEcho && Arrays.equals(request, response)) {
            throw new IOException("Echo detect");
        }
        // Drops ETX and CRC, so res holds the control byte followed by the data.
        byte[] res = new byte[rdata.length - 2];
        System.arraycopy(rdata, 0, res, 0, res.length);
        // Clears the device type and toggle bits, so a control byte of 0x21 becomes 0x20.
        res[0] = ByteUtils.toByte(res[0] & 0xf0);
        // The second argument is true when bit 0 of the reply's control byte differs from bit 0 of
        // the request's.
        return new Reply(res, (response[2] & 0x01) != (request[2] & 0x01));
    }
    
    private byte [] formMessage(int ctl, byte[] data) {
        // Five framing bytes plus the payload; a null payload yields a 5-byte frame, and a 3-byte
        // payload yields length 8.
        byte[] res = new byte[(data == null ? 0 : data.length) + 5];
        res[0] = STX;
        res[1] = ByteUtils.toByte(res.length);
        // Bits already set in ctl survive the OR, so ctl must keep the deviceType bits clear for
        // the type to read correctly.
        res[2] = ByteUtils.toByte(ctl | deviceType);
        if (data != null) {
            System.arraycopy(data, 0, res, 3, data.length);
        }
        res[res.length - 2] = ETX;
        res[res.length - 1] = getCrc(res);
        return res;
    }

    // XOR of all bytes between STX and ETX
    private byte getCrc(byte[] res) {
        // The same routine builds outgoing checksums and recomputes incoming ones, which sendData
        // compares against the last byte.
        byte crc = 0;
        for (int i = 1; i < res.length - 2; i++) {
            crc ^= res[i] & 0xff;
        }
        return crc;
    }
}
