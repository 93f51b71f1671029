/*
 * Talks to a serial-attached device using hex-text framing: requests are written as raw bytes, and
 * each reply is read up to a CR LF stop sequence, then its last text line is parsed from
 * space-separated hex into bytes. Every sendData overload funnels into the four-argument version.
 * That version flushes the port, writes, reads, retries up to three times on I/O errors or a
 * one-byte 0xFF NAK reply, and returns the parsed bytes. The constructor closes the port, so
 * open() must be called before any exchange. A pause requested after one call is carried in
 * deferredSleep and added before the next request.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.StopSequenceReader;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

public class MdbWaferConnection {
    private final SerialPort port;
    private final Logger log;
    /**
     * Parsed form of the reply "01 00"; parseResponse builds a new array each time, so compare
     * contents rather than references.
     */
    public static final byte[] ACK = {1, 0};
    /**
     * Returned by parseResponse for a null or zero-length read, unlike readAsync, which returns
     * null when nothing is pending.
     */
    public static final byte[] EMPTY_ANSWER = new byte[0];
    static final byte[] STOP_FULL = {13, 10};
    private final Random rnd;
    private static final int ATTEMPTS_COUNT = 3;
    private static final int MAX_BUFFER_SIZE = 128;
    private static final int DEFAULT_TIMEOUT = 1000;
    /**
     * Milliseconds to wait before the next request; set after each read and cleared when
     * getDeferredSleep consumes it.
     */
    private int deferredSleep;

    public MdbWaferConnection(SerialPort port) {
        this.rnd = new Random();
        // Additivity off keeps these exchange logs in the cashin logger's own appenders instead of
        // also passing them to parent loggers.
        this.log = Logger.getLogger("cashin");
        this.log.setAdditivity(false);
        if (port == null) {
            throw new IllegalArgumentException("Serial port cannot be null");
        } else {
            // Closing here leaves the connection in a known closed state until open() is called.
            port.close();
            this.port = port;
        }
    }


    /**
     * Opens the port with no flow control and with RTS and DTR asserted.
     */
    public void open() throws IOException {
        this.port.open();
        this.port.setFlow(Flow.None);
        this.port.setRTS(true);
        this.port.setDTR(true);
    }

    public void close() {
        this.port.close();
    }

    /**
     * Read-and-clear, so a deferred pause applies to exactly one following attempt.
     */
    private int getDeferredSleep() {
        int result = this.deferredSleep;
        this.deferredSleep = 0;
        return result;
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by spaces, e.g. {1, 0} gives "01 00";
     * null or empty input yields an empty string.
     */
    public static String toString(byte[] data) {
        if (data != null && data.length != 0) {
            StringBuilder str = new StringBuilder();

            for (byte b : data) {
                str.append(String.format("%02X ", b));
            }

            return str.toString().trim();
        } else {
            return "";
        }
    }

    private void validateResponseLength(byte[] response, int expectedLength, String context) throws IOException {
        if (response == null || response.length != expectedLength) {
            // A null response is reported as length 0.
            throw new IOException(String.format("%s response length mismatch: expected %d, got %d", context, expectedLength, response != null ? response.length : 0));
        }
    }

    /**
     * Keeps only the low 8 bits, so 255 becomes byte -1 and 256 becomes 0.
     */
    public static byte toUnsignedByte(int value) {
        return (byte)(value & 255);
    }

    public byte[] sendData(final int cmd, final int sleepBeforeExec, final int waitData) throws IOException {
        return this.sendData(new byte[]{toUnsignedByte(cmd)}, sleepBeforeExec, waitData);
    }

    public byte[] sendData(final int cmd, final byte[] data, final int sleepBeforeExec, final int waitData) throws IOException {
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null");
        } else {
            // Prepends the command byte, e.g. cmd 19 with data {0, 5} gives {0x13, 0x00, 0x05}.
            byte[] request = new byte[data.length + 1];
            request[0] = toUnsignedByte(cmd);
            System.arraycopy(data, 0, request, 1, data.length);
            return this.sendData(request, sleepBeforeExec, waitData);
        }
    }

    public byte[] sendData(final byte[] data, final int sleepBeforeExec, final int waitData) throws IOException {
        return this.sendData(data, sleepBeforeExec, 0, waitData);
    }

    public byte[] sendData(final byte[] data, final int sleepBeforeExec, final int sleepAfterExec, final int waitData) throws IOException {
        IOException lastException = null;
        int retryMultiplier = 1;

        for(int attempt = 0; attempt < ATTEMPTS_COUNT; ++attempt) {
            try {
                // With sleepBeforeExec 250, the first attempt waits 250 ms plus any deferred
                // pause. After a NAK the multiplier is 2, so the next attempt waits 500 ms plus a
                // random 0–999 ms. After other I/O errors the base stays 250.
                int sleepTime = sleepBeforeExec * retryMultiplier + (attempt > 0 ? this.rnd.nextInt(1000) : 0) + this.getDeferredSleep();
                Thread.sleep((long)sleepTime);
                // Flushing both directions drops stale bytes so the read below sees only the reply
                // to this write.
                this.port.flush(Flush.RxTx);
                this.log.info(">> " + toString(data));
                this.port.write(data);
                // waitData becomes the read timeout for this reply.
                this.port.setTimeout(waitData);
                byte[] response = this.port.read(new StopSequenceReader(STOP_FULL, MAX_BUFFER_SIZE));
                // Set before the NAK check, so a NAK also makes the next attempt wait
                // sleepAfterExec in addition to its own delay.
                this.deferredSleep = sleepAfterExec;
                byte[] parsedResponse = this.parseResponse(response);
                this.log.info("<< " + toString(parsedResponse) + ", raw=[" + toString(response) + "]");
                if (this.isNakResponse(parsedResponse)) {
                    ++retryMultiplier;
                    throw new IOException("Received NAK response");
                }

                return parsedResponse;
            } catch (IOException e) {
                lastException = e;
                this.log.error("Attempt " + (attempt + 1) + " failed: " + e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Thread was interrupted", e);
            }
        }

        throw new IOException("Failed to send data after 3 attempts", lastException);
    }

    public byte[] readAsync() throws IOException {
        // Reads only when bytes are already pending, with no flush, write or retry; returns null
        // otherwise.
        if (this.port.avaliable() > 0) {
            byte[] rawResponse = this.port.read(new StopSequenceReader(STOP_FULL, MAX_BUFFER_SIZE));
            byte[] parsedResponse = this.parseResponse(rawResponse);
            this.log.info("<@ " + toString(parsedResponse) + ", raw=[" + toString(rawResponse) + "]");
            return parsedResponse;
        } else {
            return null;
        }
    }

    public static byte[] convertFromHex(String data) {
        // Spaces are removed first; an odd trailing character is ignored, and a non-hex pair
        // throws NumberFormatException.
        String cleanedData = data.replaceAll(" ", "");
        byte[] result = new byte[cleanedData.length() / 2];

        for(int i = 0; i < cleanedData.length() / 2; ++i) {
            result[i] = (byte)Integer.parseInt(cleanedData.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    private byte[] parseResponse(byte[] response) {
        if (response != null && response.length != 0) {
            // Bytes are decoded with the platform default charset.
            String rawResponse = new String(response);
            // split drops trailing empty strings, so "01 00\r\n" yields one line and a reply of
            // only "\r\n" yields none, hence the length check; with several lines only the last is
            // kept.
            String[] lines = rawResponse.split("\\r\\n");
            String lastLine = lines.length > 0 ? lines[lines.length - 1] : "";
            return convertFromHex(lastLine);
        } else {
            return EMPTY_ANSWER;
        }
    }

    private boolean isNakResponse(byte[] response) {
        // Masking compares 255 against the unsigned value, since the signed byte would be -1.
        return response.length == 1 && (response[0] & 255) == 255;
    }
}
