/*
 * Sends one command to the register and returns the payload of its answer. execute builds the
 * request, flushes both directions, writes it, scans up to 100 incoming bytes for the reply start
 * and then reads the declared length plus the checksum byte. A reply is accepted only when its XOR
 * checksum matches, it carries the same command byte and it is at least five bytes long. An I/O
 * error, a NAK or a failed check counts as a failed attempt. execute is synchronized, so calls on
 * one instance run one at a time, and the port timeout is set once per call.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.hardware.utils.ByteUtils2;
import ru.torteza.system.util.ThreadUtil;

/**
 * Кадровый протокол обмена с ККМ: STX, длина, команда, пароль, данные, контрольная сумма (XOR).
 * При ошибке обмена запрос повторяется, порт переоткрывается.
 */
public final class FrameProtocol {
    private static final byte STX = 0x02;
    private static final byte NAK = 0x15;

    private SerialPort port;
    private Logger log;
    /**
     * Number of attempts per execute call; with 0 or less no request is sent and execute throws at
     * once with no cause.
     */
    private int retryCount = 3;

    public FrameProtocol(SerialPort port) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }

        this.port = port;

        log = Logger.getLogger("print");
        // Turning additivity off keeps messages on the shared "print" logger from reaching parent
        // appenders.
        log.setAdditivity(false);
    }

    public final void setRetryCount(int attemptCount) {
        this.retryCount = attemptCount;
    }

    public final synchronized byte[] execute(int cmd, Integer password, byte[] data, Integer timeout) throws IOException {
        // Frame size is 4 fixed bytes (STX, length, command, checksum), plus 4 when a password is
        // given, plus the data; with a password and 2 data bytes it is 10.
        byte[] frame = new byte[4 + (password == null ? 0 : 4) + (data == null ? 0 : data.length)];
        frame[0] = STX;
        // The length field counts everything after itself except the checksum, 7 in that example;
        // it is one byte, so a frame of 259 bytes or more wraps it.
        frame[1] = (byte) (frame.length - 3);
        frame[2] = (byte) cmd;

        if (password != null) {
            byte[] pwd = new byte[4];
            // The password is written least significant byte first, so 30 becomes 1E 00 00 00.
            pwd[0] = (byte) password.intValue();
            pwd[1] = (byte) (password.intValue() >> 8);
            pwd[2] = (byte) (password.intValue() >> 16);
            pwd[3] = (byte) (password.intValue() >>> 24);
            System.arraycopy(pwd, 0, frame, 3, pwd.length);
        }

        if (data != null) {
            System.arraycopy(data, 0, frame, 3 + (password == null ? 0 : 4), data.length);
        }

        frame[frame.length - 1] = checksum(frame);

        byte[] request = frame;

        Exception last = null;
        // When no timeout is given, 1000 is used.
        port.setTimeout((timeout == null ? 1000 : timeout.intValue()));

        for (int i = 0; i < retryCount; i++) {
            log.debug(">>" + ByteUtils2.toHex(request));

            try {

                // Flushing first drops bytes left from an earlier exchange so they cannot be read
                // as this reply.
                port.flush(Flush.RxTx);
                port.write(request);

                // Bytes other than STX and NAK are skipped; if 100 bytes pass without an STX, the
                // attempt fails.
                for (int j = 0; j < 100; j++) {
                    int bt;
                    if ((bt = port.readByte()) == NAK) {
                        throw new IOException("NAK received");
                    }

                    if (bt == STX) {
                        log.debug("STX found");
                        int len = port.readByte();

                        log.debug("len=" + len);

                        // Reads the len bytes that follow the length field plus the trailing
                        // checksum.
                        byte[] other = port.read(len + 1);

                        log.debug("<<" + ByteUtils2.toHex(other));

                        // The reply is rebuilt with STX and length in front so the same checksum
                        // routine covers it.
                        byte[] full = new byte[other.length + 2];
                        full[0] = STX;
                        full[1] = (byte) len;
                        System.arraycopy(other, 0, full, 2, other.length);

                        byte crc;
                        if ((crc = checksum(full)) != full[full.length - 1]) {
                            log.debug(Integer.toHexString(crc & 0xFF) + "  != " + Integer.toHexString(full[full.length - 1] & 0xFF));
                            throw new IOException("CRC not correct");
                        }

                        if ((full[2] & 0xFF) != cmd) {
                            throw new IOException("Received answer from other command");
                        }

                        if (full.length < 5) {
                            throw new IOException("Answer too short");
                        }

                        // The payload drops STX, length, command and checksum: a reply with len 3
                        // is 6 bytes long and returns its bytes 3 and 4.
                        byte[] res = new byte[full.length - 4];
                        System.arraycopy(full, 3, res, 0, full.length - 4);
                        log.debug("!<" + ByteUtils2.toHex(res));
                        return res;
                    }
                }

                throw new IOException("STX not found");
            } catch (IOException ex) {
                last = ex;
                log.error(ex, ex);
                // After a failure the method waits a random 0 to 999 ms and reopens the port
                // before retrying; the last error becomes the cause of the final exception.
                ThreadUtil.sleep(new Random().nextInt(1000));
                port.close();
                port.open();
            }
        }

        throw new IOException("Answer not received for " + retryCount + " attempts", last);
    }

    private byte[] buildFrame(int cmd, Integer password, byte[] data) {
        byte[] res = new byte[4 + (password == null ? 0 : 4) + (data == null ? 0 : data.length)];
        res[0] = STX;
        res[1] = (byte) (res.length - 3);
        res[2] = (byte) cmd;
        if (password != null) {
            byte[] pwd = new byte[4];
            pwd[0] = (byte) password.intValue();
            pwd[1] = (byte) (password.intValue() >> 8);
            pwd[2] = (byte) (password.intValue() >> 16);
            pwd[3] = (byte) (password.intValue() >>> 24);
            System.arraycopy(pwd, 0, res, 3, pwd.length);
        }
        if (data != null) {
            System.arraycopy(data, 0, res, 3 + (password == null ? 0 : 4), data.length);
        }
        res[res.length - 1] = checksum(res);

        return res;
    }

    /**
     * XORs every byte between STX and the checksum slot; for the bytes 03 10 01 the result is 12.
     */
    private static byte checksum(byte[] data) {
        byte res = 0;
        for (int i = 1; i < data.length - 1; i++) {
            res = (byte) (res ^ data[i]);
        }
        return res;
    }
}
