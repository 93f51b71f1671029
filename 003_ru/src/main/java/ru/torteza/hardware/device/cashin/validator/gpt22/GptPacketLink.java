/*
 * Frames commands for the validator's serial link and reads back checked replies. A request holds
 * a start byte, the total length, the command, optional data and a checksum. exchange writes it,
 * skips stray bytes until a start byte arrives, reads the rest of the reply, verifies the checksum
 * and command byte, and returns the data bytes alone. Failed tries are repeated after a random
 * pause, up to the attempt count, and then one IOException is thrown.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class GptPacketLink{
    private static final int START_BYTE = 0x02;
    private static final int ZERO = 0x00;

    private static final int CODE_FF = 0xFF;
    private static final int CODE_55 = 0x55;
    private static byte[] buffer;

    private static final int RETRY_SLEEP_MS = 2000;

    private final SerialPort port;
    private final Logger log;
    /**
     * attempts is the number of full write-and-read tries per exchange. timeout, in milliseconds,
     * is applied to the port before each write.
     */
    private int attempts = 5;
    private int timeout = 1000;

    public GptPacketLink(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    public final void open() throws IOException {
        port.open();
    }

    public final void close() {
        port.close();
    }

    private void configure(int attempts, int timeout) {
        this.attempts = attempts;
        this.timeout = timeout;
    }

    public final byte[] query(int cmd) throws IOException {
        return exchange(cmd, (byte[]) null, null);
    }

    public final byte[] command(int cmd, byte[] data) throws IOException {
        return exchange(cmd, data, null);
    }

    public final byte[] exchange(int command, byte[] data, Integer customTimeout) throws IOException {
        byte[] request = buildFrame(command, data);
        IOException error = null;
        for (int i = 0; i < this.attempts; i++) {
            try {
                // Flushing both directions drops bytes left by an earlier exchange or a failed
                // try, so they are not read as this reply.
                port.flush(Flush.RxTx);
                log.debug(">>" + ByteUtils.bytesToHexSpaced(request));
                port.setTimeout(this.timeout);
                port.write(request);

                byte[] response = null;

                // Up to 100 bytes other than the start byte are logged and skipped. If none is a
                // start byte, the inner loop ends without an exception and the next try begins
                // with no pause.
                for (int spamAttempt = 0; spamAttempt < 100; spamAttempt++) {
                    int start = port.readByte();
                    if (start == START_BYTE) { // Ok! frame?
                        int responseLength = port.readByte();
                        log.debug("answer len=" + responseLength);
                        // A frame needs at least start, length, command and checksum. After the
                        // two bytes already read, responseLength - 2 more bytes complete the
                        // frame.
                        if (responseLength < 4) {
                            throw new IOException("Wrong answer length: " + responseLength);
                        }
                        byte[] responseData = port.read(responseLength - 2);

                        response = new byte[responseLength];
                        response[0] = (byte) START_BYTE;
                        response[1] = (byte) responseLength;
                        System.arraycopy(responseData, 0, response, 2, responseData.length);

                        log.debug("<< " + ByteUtils.bytesToHexSpaced(response));

                        // Verify CRC
                        byte crc = checksum(response);
                        if (crc != response[response.length - 1]) {
                            throw new IOException("CRC is not valid: " + ByteUtils.bytesToHexSpaced(response));
                        }

                        // Parse CMD
                        byte rCmd = response[2];

                        // A reply command of FF or 55 is thrown as an IOException, so the catch
                        // below retries the whole write.
                        switch (rCmd & 0xFF) {
                            case CODE_FF:
                            case CODE_55:
                                throw new IOException("Message was not correctly received. Command will be ignored");
                            default:
                                // A command byte of zero, or one that echoes the sent command, is
                                // accepted. The data between the command and checksum is returned,
                                // so a reply of length 5 yields one data byte taken from index 3.
                                if ((rCmd & 0xFF) == ZERO || (rCmd & 0xFF) == command) {
                                    byte[] retVal = new byte[response.length - 4];
                                    System.arraycopy(response, 3, retVal, 0, retVal.length);
                                    log.debug("<< data=" + ByteUtils.bytesToHexSpaced(retVal));
                                    return retVal;
                                } else {
                                    throw new IOException("Wrong answer: " + ByteUtils.bytesToHexSpaced(response));
                                }
                        }
                    } else {
                        log.debug("<< SPAM " + ByteUtils.intToHexByte(start));
                    }

                }
            } catch (IOException ex) {
                log.info("IO error " + ex.getMessage());
                error = ex;
                // No pause follows the last try. Other pauses last a random 0 to 1999 ms. An
                // interrupt during the pause restores the flag and ends the exchange as an
                // IOException.
                if(i+1 < this.attempts){
                try {
                    Random random=new Random();
                    int sleepTime=random.nextInt(RETRY_SLEEP_MS);
                    log.info("Sleep "+sleepTime+" msec");
                    Thread.sleep(sleepTime);
                    
                } catch (InterruptedException iex) {
                    Thread.currentThread().interrupt();
                    throw new IOException(iex);
                }
                }
            }

        }
        // The cause is the last IOException. It is null if every try ended only by running through
        // stray bytes.
        throw new IOException("IO erron on " + this.attempts + " attempts", error);
    }

    private byte[] buildFrame(int command, byte[] data) {
        // Start, length, command, data and checksum: a command with two data bytes gives length 6,
        // which is stored in byte 1.
        int totalLen = 1 + 1 + 1 + (data == null ? 0 : data.length) + 1;
        byte[] outputData = new byte[totalLen];
        outputData[0] = (byte) START_BYTE;
        outputData[1] = (byte) outputData.length;
        outputData[2] = (byte) command;
        if (data != null) {
            System.arraycopy(data, 0, outputData, 3, data.length);
        }
        // The checksum slot is still zero here, and checksum skips the last byte anyway.
        outputData[outputData.length - 1] = checksum(outputData);
        return outputData;
    }

    // complement to 0x100 of the byte sum of all bytes except the last one
    private static byte checksum(byte[] data) {
        // The sum wraps as a byte, so the frame plus its checksum sums to zero mod 256. For bytes
        // 02 04 36 the sum is 3C and the checksum is 100 - 3C = C4.
        byte sum = ZERO;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        return (byte) (0x100 - sum);
    }
}
