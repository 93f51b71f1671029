/*
 * Frames commands for the device and exchanges them over the serial port with retries. A request
 * is STX, a length byte counting the whole frame, the command byte, any data and a checksum.
 * getMessage builds the frame; sendMessage writes it, reads a reply of the same shape, checks the
 * checksum and returns the bytes between the reply code and the checksum. Attempt count and
 * timeout are mutable state that setParams changes for every later exchange.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;

import ru.torteza.io.ByteUtil;
import ru.torteza.io.ByteSetReader;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class Connector {

    private static final byte STX = 0x02;
    private static final byte ACK = 0x00;
    private static final byte NAK = (byte) 0xFF;
    private static final byte IRQ = (byte) 0x55;

    private final SerialPort port;
    private final Logger log;
    private int attemptCount = 3;
    private int attemptsPause = 500;
    private int defaultTimeout = 750;

    public Connector(SerialPort port, Logger log) {
        this.port = port;
        this.log = log;

    }

    public void open() throws IOException {
        port.open();
    }

    public void close() {
        port.close();
    }

    public void setParams(int attemptCount, int defaultTimeout) {
        this.attemptCount = attemptCount;
        this.defaultTimeout = defaultTimeout;
    }

    public byte[] sendMessage(int cmd) throws IOException {
        return sendMessage(cmd, null, null);
    }

    public byte[] sendMessage(int cmd, byte[] data) throws IOException {
        return sendMessage(cmd, data, null);
    }

    /**
     * Only I/O failures use up attempts. A NAK reply sleeps one second and resends without
     * counting, up to ten NAKs, after which the last NAK error becomes the cause of the final
     * exception. The pause after a failure is random below attemptsPause and is skipped once i + 1
     * reaches attemptCount, so with three attempts only the first failure is followed by a pause.
     */
    public byte[] sendMessage(int cmd, byte[] data, Integer timeout) throws IOException {
        IOException last = null;
        byte[] request = getMessage(cmd, data);
        try {
            int i = 0;
            int nak = 0;
            while (i < attemptCount && nak < 10) {
                try {
                    // Clearing both buffers drops stale bytes, so the reply read next belongs to
                    // this request.
                    port.flush(Flush.RxTx);
                    if (log.isDebugEnabled()) {
                        log.debug(">>" + ByteUtil.toHexString(request));
                    }
                    port.setTimeout(timeout == null ? defaultTimeout : timeout);
                    port.write(request);
                    byte[] hdr = port.read(new ByteSetReader(STX, 2));
                    // hdr[1] is the total frame length; four is the shortest frame: STX, length,
                    // code and checksum.
                    int len = ByteUtil.toUnsigned(hdr[1]);
                    log.debug("answer len=" + len);
                    if (len < 4) {
                        throw new IOException("Wrong answer length: " + len);
                    }
                    byte[] ans = port.read(len - 2);
                    byte[] full = new byte[len];
                    System.arraycopy(hdr, 0, full, 0, hdr.length);
                    System.arraycopy(ans, 0, full, 2, ans.length);
                    if (log.isDebugEnabled()) {
                        log.debug("<< " + ByteUtil.toHexString(full));
                    }
                    // The checksum is the last byte and covers every earlier byte.
                    if (getCrc(full) != full[full.length - 1]) {
                        throw new IOException("CRC is not valid: " + ByteUtil.toHexString(full));
                    }
                    byte code = full[2];
                    if (code == NAK) {
                        nak++;
                        log.info("NAK, sleep 1 second");
                        last = new IOException("NAK");
                        Thread.sleep(1000);
                    } else if (code == ACK || (code & 0xFF) == cmd) {
                        byte[] result = new byte[full.length - 4];
                        System.arraycopy(full, 3, result, 0, result.length);
                        if (log.isDebugEnabled()) {
                            log.debug("<< data=" + ByteUtil.toHexString(result));
                        }
                        return result;
                    } else {
                        throw new IOException("Wrong answer: " + ByteUtil.toHexString(full));
                    }
                } catch (IOException ex) {
                    i++;
                    log.info("IO error " + ex.getMessage());
                    last = ex;
                    if (i + 1 < attemptCount) {
                        Random rnd = new Random();
                        int r = rnd.nextInt(attemptsPause);
                        log.info("Sleep " + r + " msec");
                        Thread.sleep(r);
                    }
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
        throw new IOException("IO erron on " + attemptCount + " attempts", last);
    }

    /**
     * Command 0x36 with no data gives the frame 02 04 36 C4.
     */
    public byte[] getMessage(int cmd, byte[] data) {
        byte[] req = new byte[4 + (data == null ? 0 : data.length)];
        req[0] = STX;
        req[1] = ByteUtil.lowByte(req.length);
        req[2] = ByteUtil.lowByte(cmd);
        if (data != null) {
            System.arraycopy(data, 0, req, 3, data.length);
        }
        req[req.length - 1] = getCrc(req);
        return req;
    }

    /**
     * Sums every byte but the last with wrapping byte arithmetic and returns 256 minus that sum,
     * so the whole frame sums to zero modulo 256: 02+04+36 = 0x3C, so the checksum is 0xC4.
     */
    private byte getCrc(byte[] packet) {
        byte crc = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            crc += packet[i];
        }
        return (byte) (256 - crc);
    }
}
