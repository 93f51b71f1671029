/*
 * Carries reader commands over the serial port as frames: STX 0xF2, a two-byte big-endian length,
 * the body, then a CRC-16 with the high byte first. writeFrame sends a request and waits for one
 * ACK byte, retrying on NAK or timeout. readResponse reads a frame and checks its CRC, answering
 * NAK to get a resend or ACK to accept it, and then checks the echoed command and parameter.
 * sendCommand chains the two. Every public method is synchronized, so one caller's write and read
 * are not interleaved with another's.
 */
package ru.torteza.hardware.crd.sankyo3k5;

import static java.lang.System.arraycopy;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.base.SerialConnection;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Транспорт обмена информацией с устройством
 */
final class SerialTransport extends SerialConnection {

    /**
     * Frame start marker; the length field and CRC follow it.
     */
    private static final byte STX = (byte) 0xF2;
    private static final byte ACK = 6;
    private static final byte DLE = 16;
    private static final byte EOT = 4;
    private static final byte NAK = 0x15;
    
    /**
     * Retry counts and timeouts in ms; initialize lowers them.
     */
    private int writeAttempts = 3;
    private int readAttempts = 3;
    private int readTimeout = 2000;
    private int defaultTimeout = 1500;

    public SerialTransport(SerialPort port, Logger log) {
        super(port, log);
    }

    //==============================================================================================
    // Device commands
    //==============================================================================================
    public synchronized void reopen() throws IOException {
        // A long timeout while waiting for the echo of DLE EOT.
        port.setTimeout(5000);
        port.write(DLE, EOT);
        int res = 0;
        // res keeps a window of the last bytes read, and the loop ends once the last two are 0x10
        // then 0x04.
        while ((res & 0xffff) != 0x1004) {
            res = (res << 8) + port.readByte();
        }
    }

    public synchronized byte[] sendCommand(final int cmd, final int parameter, final byte[] data) throws IOException {
        return sendCommandWithTimeout(cmd, parameter, data, defaultTimeout);
    }
    
    public synchronized byte[] sendCommandWithTimeout(final int cmd, final int parameter, final byte[] data, int timeout) throws IOException {
        // The port timeout is set before writing, for this exchange.
        port.setTimeout(timeout);
        writeFrame(cmd, parameter, data);
        return readResponse(cmd, parameter);
    }
    

    public synchronized byte[] readResponse(final int cmd, final int param) throws IOException {
        try {
            byte[] responce = null;
            int attempt = 0;
            while (attempt < readAttempts) {
                // Header of STX and two length bytes; a missing STX throws at once, without NAK or
                // retry.
                byte[] start = port.read(3);
                if (start[0] != STX) {
                    throw new IOException("STX not found: " + ByteUtils.bytesToHexSpaced(start));
                }
                // The length counts the bytes between header and CRC. For example, 0x00 0x05 gives
                // 5, so 7 more bytes are read and the frame is 10 bytes long.
                int len = ((start[1] & 0xff) << 8) + (start[2] & 0xff);
                // A zero length uses up an attempt without reading a body or sending NAK.
                if (len <= 0) {
                    logger.error("Wrong len");
                }
                else {
                    byte[] oth = port.read(len + 2);//in
                    responce = new byte[len + 5]; //start + responce + crc16
                    arraycopy(start, 0, responce, 0, start.length);
                    arraycopy(oth, 0, responce, 3, oth.length);
                    

                    logger.debug("<< " + ByteUtils.bytesToHexSpaced(responce));

                    if (isValidFrame(responce)) {
                        break;
                    }
                    // NAK asks the device to resend, but only while another attempt remains.
                    if (attempt + 1 < readAttempts) {
                        logger.debug(">>NAK");
                        port.write(NAK);
                    }
                }
                ++attempt;
            }
            // attempt reaches the limit only when no valid frame was read.
            if (attempt >= readAttempts) {
                throw new IOException("CRC error in device responce");
            }
            // ACK is sent before the content checks, so a valid frame with a wrong type or echo is
            // still acknowledged.
            port.write(ACK);

            // The type must be 0x4E or 0x50, the two codes Response tells apart.
            if (responce[3] != 0x4e && responce[3] != 0x50) {
                throw new IOException("Answer type (P,N) is unknown. Type is: " + responce[3]);
            }
            byte cmdCode = responce[4];
            if((cmdCode & 0xff) != cmd) {
                throw new IOException("Wrong command code. Answer command code: " + responce[4]);
            }
            byte paramCode = responce[5];
            if ((paramCode & 0xff) != param) {
                throw new IOException("Wrong param code. Answer param code: " + responce[5]);
            }
        
            // The returned body is the frame without its three header bytes and two CRC bytes, so
            // it starts at the type byte.
            byte[] fin = new byte[responce.length - 5];
            arraycopy(responce, 3, fin, 0, fin.length);
            logger.debug("<| " + ByteUtils.bytesToHexSpaced(fin));
            
            return fin;
        }
        catch(IOException ex) {
            logger.error("Ошибка при обмене данными", ex);
            throw ex;
        }
    }
    
    public synchronized void writeFrame(final int cmd, final int parameter, final byte[] data) throws IOException {
        final byte[] request = buildFrame(cmd, parameter, data);
        IOException last = null;
        try {
            for (int i = 0; i < writeAttempts; ++i) {
                try {
                    logger.debug(">> " + ByteUtils.bytesToHexSpaced(request));
                    // Input is flushed before each write so that stale bytes are not taken for the
                    // ACK.
                    port.flush(Flush.RxTx);
                    Thread.sleep(6);
                    port.write(request);

                    response:
                    {
                        // Reads up to 20 bytes looking for ACK; other bytes are logged and
                        // skipped, and NAK fails this attempt.
                        for (int j = 0; j < 20; ++j) {
                            final int res = port.readByte();
                            if (res == NAK) {
                                throw new IOException("NAK");
                            }
                            if (res == ACK) {
                                logger.debug("<< ACK");
                                break response;
                            }
                            else {
                                logger.debug("<? " + res);
                            }
                        }
                        throw new IOException("ACK not found");
                    }

                    return;
                }
                catch (IOException ex) {
                    logger.error("i/o error", ex);
                    last = ex;
                    // Waits 300 ms between attempts, with no wait after the last one.
                    if (i + 1 < writeAttempts) {
                        Thread.sleep(300);
                    }
                }
            }
        }
        catch (InterruptedException iex) {
            // On interrupt, the flag is restored and the method returns with neither an exception
            // nor a confirmed write.
            Thread.currentThread().interrupt();
            return;
        }

        if (last != null) {
            throw last;
        }
    }

    private byte[] buildFrame(final int cmd, final int parameter, final byte[] data) {
        final byte[] result;
        final int len;
        int i = 0;
        // The frame size is 8 bytes plus the data: 3 header bytes, type, command, parameter, data
        // and 2 CRC bytes. The length field covers type through data, e.g. 3 with no data.
        result = new byte[8 + (data == null ? 0 : data.length)];
        len = result.length - 5;
        result[i++] = STX;//stx
        result[i++] = (byte) (len >> 8);//len hi
        result[i++] = (byte) (len); //len lo
        // Type byte of every request built here.
        result[i++] = 0x43;//type
        result[i++] = (byte) cmd;//cmd
        result[i++] = (byte) parameter;//param
        if (data != null) {
            arraycopy(data, 0, result, i, data.length);
            i += data.length;
        }
        // The CRC covers every byte before its two slots, which are excluded from the calculation.
        final int crc = crc16(result);
        result[i++] = (byte) (crc >> 8);//crc hi
        result[i++] = (byte) (crc);//crc lo
        return result;
    }

    private boolean isValidFrame(final byte[] data) {
        if (data.length < 6) {
            return false;
        }
        // Recomputes the CRC over all but the last two bytes and compares it with them, high byte
        // first.
        final byte crcLo = (byte) crc16(data);
        final byte crcHi = (byte) (crc16(data) >> 8);
        return data[data.length - 2] == crcHi && data[data.length - 1] == crcLo;
    }

    private static int crc16(byte[] data) {

        // An MSB-first CRC with polynomial 0x1021 and start value 0, over all but the last two
        // bytes; arrays shorter than 2 give 0.
        int result = 0;
        if (data.length < 2) {
            return result;
        }

        final int p = 0x1021;
        final int len = data.length - 2;
        for (int i = 0; i < len; ++i) {
            int ch = (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; ++j) {
                if (((result ^ ch) & 0x8000) > 0) {
                    // result is not masked to 16 bits, but higher bits never reach the low 16
                    // through left shifts and XOR, and callers keep only the low two bytes.
                    result <<= 1;
                    result ^= p;
                }
                else {
                    result <<= 1;
                }
                ch <<= 1;
            }
        }

        return result;
    }

    @Override
    protected void onOpen(final SerialPort port) throws IOException {
        // Raises RTS on the opened port.
        port.setRTS(true);
    }

    @Override
    protected void initialize() {
        // Single-try settings: one write attempt, one read attempt and a 100 ms default command
        // timeout.
        writeAttempts = 1;
        readAttempts = 1;
        readTimeout = 10;
        defaultTimeout = 100;
    }

    private int getReadTimeout() {
        return readTimeout;
    }

    private void resetReadTimeout(int readTimeout) {
        this.readTimeout = 10;
    }

    private int getReadAttempts() {
        return readAttempts;
    }

    private void resetReadAttempts(int readAttempts) {
        this.readAttempts = 1;
    }

    private int getWriteAttempts() {
        return writeAttempts;
    }

    private void resetWriteAttempts(int writeAttempts) {
        this.writeAttempts = 1;
    }

    private void resetDefaultTimeout(final int defaultTimeout) {
        this.defaultTimeout = 100;
    }

    private boolean isPortOpen() {
        return port.isOpen();
    }
    
}
