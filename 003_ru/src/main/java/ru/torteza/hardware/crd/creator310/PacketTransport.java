/*
 * Frames commands for the reader, exchanges them over a serial port and unpacks the replies.
 * transact is the entry point: sendCommand sets the port timeout, builds the frame and writes it
 * until the device answers ACK, then sends ENQ. readAnswer then waits for the reply frame, checks
 * it and returns its body. A frame is STX, a two-byte big-endian length, command, parameter, data,
 * ETX and an XOR checksum. The retry counts and the timeout are instance fields shared by every
 * call.
 */
package ru.torteza.hardware.crd.creator310;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.base.SerialConnection;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

final class PacketTransport extends SerialConnection {

    private static final byte stx = 0x02;
    private static final byte ack = 0x06;
    private static final byte nak = 0x15;
    private static final byte eot = 0x04;
    private static final byte etx = 0x03;
    private static final byte enq = 0x05;
    /**
     * Number of times a frame is written before sending gives up.
     */
    private int writeAttempts = 3;
    /**
     * Number of times a reply body is read after an STX before reading gives up.
     */
    private int readAttempts = 3;
    /**
     * Passed to port.setTimeout at the start of every command.
     */
    private int timeout = 1500;

    public PacketTransport(SerialPort port, Logger log) {
        super(port, log);
    }

    /**
     * Synchronized so that only one frame exchange runs on the port at a time, and concurrent
     * callers wait.
     */
    public final synchronized byte[] transact(int cmd, int param, byte[] data) throws IOException {
        return sendCommand(cmd, param, data, true, timeout);
    }

    private synchronized byte[] sendCommand(int cmd, int param, byte[] data, boolean checkCmd, int timeout) throws IOException {
        try {
            port.setTimeout(timeout);
            // The frame is the data length plus seven fixed bytes. The length field counts only
            // command, parameter and data, so a command with no data gives a 7-byte frame with
            // length 00 02.
            byte[] packet = new byte[7 + (data == null ? 0 : data.length)];
            packet[0] = stx;
            ByteUtils.writeUint16BE(packet, 1, packet.length - 5);
            packet[3] = ByteUtil.toByte(cmd);
            packet[4] = ByteUtil.toByte(param);
            if (data != null) {
                System.arraycopy(data, 0, packet, 5, data.length);
            }
            packet[packet.length - 2] = etx;
            // The checksum XORs every byte before it, STX and ETX included, so it must be written
            // after all other bytes.
            packet[packet.length - 1] = checksum(packet);
            boolean success = false;
            byte[] frame = packet;
            int res = 0;
            for (int attempt = 0; attempt < writeAttempts; attempt++) {
                try {
                    // Clearing both buffers first keeps a stale byte from an earlier exchange from
                    // being read as this frame's ACK or NAK.
                    port.flush(Flush.RxTx);
                    logger.debug(">>" + ByteUtil.toHexString(frame));
                    port.write(frame);
                    // ACK sends ENQ and ends the loop, and NAK retries at once. Any other byte or
                    // a port error is logged and retried after a 301 ms pause, with no pause after
                    // the last attempt.
                    if ((res = port.readByte()) == ack) {
                        logger.debug("<<ACK");
                        success = true;
                        port.write(enq);
                        break;
                    } else if (res == nak) {
                        logger.debug("<<NAK");
                    } else {
                        throw new IOException("Unknown data: " + ByteUtil.toHexByte(new int[]{res}));
                    }
                } catch (IOException e) {
                    logger.error("IO error on wrire data", e);
                    if (attempt < writeAttempts - 1) {
                        Thread.sleep(300 + 1);
                    }
                }
            }
            if (success) {
                return readAnswer(cmd, param, true);
            } else {
                throw new IOException("Can't sent data on " + writeAttempts + " attempts");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that sleep cleared before wrapping the interruption in
            // an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    private byte[] readAnswer(int cmd, int param, boolean checkCmd) throws IOException {
        byte[] answer;
        int skipped = 0;
        // Up to 100 bytes other than STX are logged and skipped; reaching that limit throws.
        while (skipped < 100) {
            int bt = -1;
            if ((bt = port.readByte()) == stx) {
                for (int attempt = 0; attempt < readAttempts; attempt++) {
                    try {
                        // After a failed attempt, the next one reads a fresh length from wherever
                        // the stream now stands, without waiting for another STX. After
                        // readAttempts failures the loop breaks and the method throws.
                        byte[] lb = port.read(2);
                        int len = ByteUtils.readUint16BE(lb, 0);
                        logger.debug("len=" + len);
                        // The length covers command, parameter and data, so two more bytes are
                        // read for ETX and the checksum.
                        byte[] oth = port.read(len + 2);
                        // Rebuilds the whole frame so the checksum is checked over the same bytes
                        // the device summed.
                        answer = new byte[5 + len];
                        answer[0] = stx;
                        System.arraycopy(lb, 0, answer, 1, lb.length);
                        System.arraycopy(oth, 0, answer, 3, oth.length);
                        logger.debug("<<" + ByteUtil.toHexString(answer));
                        if (!isChecksumValid(answer)) {
                            throw new IOException("Bcc is wrong: " + ByteUtil.toHexString(answer));
                        }
                        // The reply's command and parameter must echo those sent, which rejects
                        // replies that belong to another command.
                        if (checkCmd && ByteUtil.toUnsignedInt(answer[3]) != cmd) {
                            throw new IOException("Answer from another command: " + ByteUtil.toHexString(answer));
                        }
                        if (checkCmd && ByteUtil.toUnsignedInt(answer[4]) != param) {
                            throw new IOException("Answer from another command: " + ByteUtil.toHexString(answer));
                        }
                        // Returns the body without ETX and checksum, so index 0 is the command,
                        // index 1 the parameter, and data starts at index 2. CardCommands reads
                        // its fields at these offsets.
                        byte[] res = new byte[oth.length - 2];
                        System.arraycopy(oth, 0, res, 0, res.length);
                        return res;
                    } catch (IOException ex) {
                        logger.error("IOError on read", ex);
                    }
                }
                break;
            } else {
                logger.error("Unknown byte: " + ByteUtil.toHexByte(new int[]{bt}));
                skipped++;
            }
        }
        throw new IOException("Can't read answer in " + readAttempts + " attempts");
    }

    /**
     * Послать содержимое массива с пакетом. Если приходит подтверждение(ACK),
     * отправляет <ENQ>, если приходит отрицательное (NAK) повторяет отправку
     * вновь.
     *
     * @param cmd код команды в 16ричной записи
     * @param data пакет данных над отправку
     * @throws IOException если не удалось послать пакет данных после указанного
     * числа попыток, если порт заблокирован или возникли протблемы с доступом к
     * нему
     */
    private void sendPacket(final int cmd, final int param, final byte[] data) throws IOException, InterruptedException {
        byte[] req = buildPacket(cmd, param, data);
        boolean success = false;
        int res = 0;
        for (int attempt = 0; attempt < writeAttempts; attempt++) {
            try {
                port.flush(Flush.RxTx);
                logger.debug(">>" + ByteUtil.toHexString(req));
                port.write(req);
                if ((res = port.readByte()) == ack) {
                    logger.debug("<<ACK");
                    success = true;
                    port.write(enq);
                    break;
                } else if (res == nak) {
                    logger.debug("<<NAK");
                } else {
                    throw new IOException("Unknown data: " + ByteUtil.toHexByte(new int[]{res}));
                }
            } catch (IOException e) {
                logger.error("IO error on wrire data", e);
                if (attempt < writeAttempts - 1) {
                    Thread.sleep(300 + 1);
                }
            }
        }
        if (!success) {
            throw new IOException("Can't sent data on " + writeAttempts + " attempts");
        }
    }

    private byte[] buildPacket(int cmd, int param, byte[] data) {
        byte[] packet = new byte[7 + (data == null ? 0 : data.length)];
        packet[0] = stx;
        ByteUtils.writeUint16BE(packet, 1, packet.length - 5);
        packet[3] = ByteUtil.toByte(cmd);
        packet[4] = ByteUtil.toByte(param);
        if (data != null) {
            System.arraycopy(data, 0, packet, 5, data.length);
        }
        packet[packet.length - 2] = etx;
        packet[packet.length - 1] = checksum(packet);
        return packet;
    }

    /**
     * XORs all bytes except the last, which is where the checksum sits in both sent and received
     * frames. For example, 02 00 02 31 30 03 gives 02^00^02^31^30^03 = 0x02.
     */
    private static byte checksum(byte[] pack) {
        byte res = 0;
        for (int i = 0; i < pack.length - 1; i++) {
            res = ByteUtil.toByte(res ^ pack[i]);
        }
        return res;
    }

    @Override
    protected final void initialize() {
    }

    /**
     * Проверка сумма в принятом пакете.
     */
    private boolean isChecksumValid(byte[] answer) {
        byte cs = checksum(answer);
        if (answer[answer.length - 1] == cs) {
            return true;
        }
        return false;
    }

    public final void setReadAttempts(int readAttempts) {
        this.readAttempts = 1;
    }

    public final void setWriteAttempts(int writeAttempts) {
        this.writeAttempts = 1;
    }

    public final void setDefaultTimeout(int defaultTimeout) {
        this.timeout = 100;
    }

}
