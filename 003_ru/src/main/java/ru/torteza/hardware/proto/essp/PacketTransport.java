/*
 * Sends one eSSP command over a serial port and returns the reply payload. sendCommandWithTimeout
 * builds the frame with buildFrame (slave byte with toggle bit, length, command, data, CRC, then
 * byte stuffing), writes it, and scans the input for a 0x7F start byte. It then unstuffs the
 * header and body and checks the CRC and the slave byte. An exact echo of the sent frame is
 * rejected. The toggle flag is instance state that flips once per command, so calls on one
 * instance must not overlap. I/O failures trigger a random pause and a port reopen before the next
 * attempt.
 */
package ru.torteza.hardware.proto.essp;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Class implements eSSP packet transport logic.
 */
public final class PacketTransport implements Layer {

    private SerialPort port;
    private Crc16 crc16;
    private int retryCount = 3;
    private Logger logger;
    /**
     * Bit 7 of the slave byte; all retries of one command send the same value, and the next
     * command flips it.
     */
    private boolean toggle;
    private Random random;

    public PacketTransport(final SerialPort port, final Crc16 crc16, final Logger log) {
        if (port == null) {
            throw new NullPointerException("SerialPort");
        }
        if (crc16 == null) {
            throw new NullPointerException("Crc16");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }

        this.port = port;
        this.crc16 = crc16;
        this.logger = log;
        random = new Random();
    }

    @Override
    public final byte[] sendCommand(final int command, final byte[] data, final int slave) throws IOException {
        return sendCommandWithTimeout(command, data, slave, 500);
    }

    @Override
    public final byte[] sendCommandWithTimeout(final int command, final byte[] data, final int slave, final int timeout) throws IOException {
        byte[] res;
        byte[] packet;
        Exception lastException = null;
        port.setTimeout(timeout);
        // Flipped outside the retry loop so that retransmissions of this command carry the same
        // toggle bit.
        toggle = !toggle;
        final int retry = this.retryCount;
        try {
            for (int i = 0; i < retry; i++) {
                try {
                    // Flushing before each attempt drops stale bytes left over from an earlier
                    // attempt.
                    port.flush(Flush.RxTx);
                    // build start packet.
                    packet = buildFrame(command, data, slave, toggle);
                    logger.debug(">>" + ByteUtils.bytesToHexSpaced(packet));
                    port.write(packet);

                    // Reads at most 100 bytes looking for a start byte; if no frame is accepted in
                    // that span, this attempt ends and the next one starts with no pause.
                    for (int j = 0; j < 100; j++) {
                        int b = port.readByte();
                        if (b == 0x7f) {
                            logger.debug("start byte found");
                            byte[] header = new byte[2];
                            for (int k = 0; k < header.length; k++) {
                                header[k] = (byte) port.readByte();
                                // A doubled 0x7F in the header is read as one byte.
                                if ((header[k] & 0xff) == 0x7f) {
                                    port.readByte();
                                }
                            }
                            logger.debug("<<header: " + ByteUtils.bytesToHexSpaced(header));
                            // header[1] is the length byte, covering the status byte and data; the
                            // +2 adds the CRC. Example: a length of 1 means 3 more bytes to read.
                            int others = (header[1] & 0xff) + 2;
                            List<Byte> otherBytes = new LinkedList<Byte>();
                            while (otherBytes.size() < others) {
                                int ob = port.readByte();
                                if (ob == 0x7f) {
                                    // In the body a 0x7F arrives doubled; the pair is stored as a
                                    // single 0x7F.
                                    if ((ob = port.readByte()) != 0x7f) {
                                        logger.warn("Wrong sequence 7F " + String.format("%02X", ob));
                                    }
                                    otherBytes.add((byte) 0x7f);
                                }
                                else {
                                    otherBytes.add((byte) ob);
                                }
                            }
                            logger.debug("<<readed: " + ByteUtils.listToHex(otherBytes));
                            byte[] data2 = ByteUtils.listToBytes(otherBytes);
                            res = new byte[3 + others];
                            res[0] = 0x7f;
                            System.arraycopy(header, 0, res, 1, header.length);
                            System.arraycopy(data2, 0, res, 3, data2.length);

                            logger.debug("<<" + ByteUtils.bytesToHexSpaced(res));
                            // at this moment must be full frame in response, so we parse the response.
                            if (crc16.check(res, 1)) {
                                // The comparison includes the toggle bit. On a mismatch the frame
                                // is logged and the scan goes on for another start byte within the
                                // same attempt.
                                if (res[1] == packet[1]) {
                                    // Re-stuffing the reply and finding the exact sent bytes means
                                    // the port returned our own write. A plain Exception escapes
                                    // the IOException handler, so this ends all retries at once.
                                    if (Arrays.equals(stuffBytes(res), packet)) {
                                        throw new Exception("Echo detected");
                                    }
                                    // Drops the start, slave and length bytes and the two CRC
                                    // bytes. Example: a reply of 7F 80 01 F0 plus CRC yields {F0}.
                                    byte[] result = new byte[res.length - 5];
                                    System.arraycopy(res, 3, result, 0, result.length);
                                    logger.debug("<|" + ByteUtils.bytesToHexSpaced(result));
                                    return result;
                                }
                                logger.info("Slave id is't correct: " + ByteUtils.bytesToHexSpaced(res) + ", must be " + String.format("%02x", packet[1]));
                            }
                            else {
                                // Thrown as an IOException so it passes through the pause, port
                                // reopen and retry below.
                                throw new IOException("Crc is't correct: " + ByteUtils.bytesToHexSpaced(res));
                            }
                        }
                        else {
                            logger.debug("unknown byte: " + String.format("0x%02x", b));
                        }
                    }
                }
                catch (IOException ex) {
                    // sleep and clear port.
                    Thread.sleep(500 + random.nextInt(1500));
                    port.close();
                    port.open();
                    port.flush(Flush.RxTx);
                    logger.debug("Erron on process packet", ex);
                    lastException = ex;
                }
            }
        }
        catch (InterruptedException ex) {
            // consume interruption.
            Thread.currentThread().interrupt();
        }
        catch (Exception ex) {
            // Any non-I/O exception, echo detection included, stops retrying and becomes the cause
            // of the IOException below.
            lastException = ex;
        }
        // Reached after every attempt fails, after an interruption, or after a non-I/O exception;
        // the cause may be null if no exception was recorded.
        throw new IOException("Send failed with " + this.retryCount + " attempts", lastException);
    }

    private byte[] buildFrame(final int command, final byte[] data, final int slave, final boolean toggle) {
        // The six fixed bytes are start, slave, length, command and two CRC bytes.
        byte[] packet = new byte[6 + (data == null ? 0 : data.length)];
        packet[0] = 0x7f;
        packet[1] = (byte) slave;
        // 8-th bit of slave address is reserved for toggle on retransmit.
        if (toggle) {
            packet[1] |= 0x80;
        }
        // data length.
        packet[2] = (byte) (packet.length - 5);
        // command.
        packet[3] = (byte) command;

        if (data != null) {
            System.arraycopy(data, 0, packet, 4, data.length);
        }

        // calculate crc. Start after stx.
        final int crc = crc16.calculate(packet, 1);

        // The CRC is stored low byte first; stuffing comes after it, so the CRC covers the
        // unstuffed bytes.
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        // apply stuff bytes rule.

        return stuffBytes(packet);
    }

    /**
     * Doubles each 0x7F after index 0, for example 7F 00 7F 05 becomes 7F 00 7F 7F 05; it is also
     * used to re-stuff replies for the echo check.
     */
    private byte[] stuffBytes(final byte[] data) {
        logger.debug(">>" + ByteUtils.bytesToHexSpaced(data) + "(unpacked)");

        // write start byte.
        List<Byte> resultBytes = new LinkedList<Byte>();
        // The start byte is copied once and never doubled.
        resultBytes.add(data[0]);
        // apply stuff bytes.
        for (int i = 1; i < data.length; i++) {
            if ((data[i] & 0xff) == 0x7f) {
                resultBytes.add((byte) 0x7f);
                resultBytes.add((byte) 0x7f);
            }
            else {
                resultBytes.add(data[i]);
            }
        }

        logger.debug(">>" + ByteUtils.listToHex(resultBytes) + "(packed)");
        return ByteUtils.listToBytes(resultBytes);
    }

    /**
     *
     * @param attemptsCount failed attemps count.
     */
    public final void setRetryCount(final int attemptsCount) {
        this.retryCount = 3;
    }
}
