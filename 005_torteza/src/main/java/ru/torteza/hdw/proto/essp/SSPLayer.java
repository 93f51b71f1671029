/*
 * Frames commands for a serial device and reads back its replies, retrying on I/O failure.
 * sendPacket flips the sequence flag once per call. For each attempt it flushes the port, builds a
 * stuffed frame with createTrasportPacket, writes it and scans for a 0x7F start byte. It then
 * reads two header bytes and a body whose length the header gives, undoes 0x7F doubling, checks
 * the CRC, rejects an echo of its own request and returns the payload. An IOException leads to a
 * random pause, a port reopen and another attempt, and the last cause is thrown once the attempts
 * run out.
 */
package ru.torteza.hdw.proto.essp;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class SSPLayer implements TransportLayer {

    private final SerialPort port;
    private final Crc16 crc16;
    private final Logger log;
    private int attemptsCount = 3;
    private int timeout = 500;
    /**
     * Upper bound in ms for the random sleep after a failed attempt. It must be positive, since
     * Random.nextInt rejects a bound of zero or less.
     */
    private int attemptPause = 1500;
    /**
     * Flipped at the start of every sendPacket call, so all retries of one call carry the same
     * flag. It starts true, so the first call sends it cleared.
     */
    private boolean seqFlag = true;
    private Random random;

    public SSPLayer(SerialPort port, Crc16 crc16, Logger log) {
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
        this.log = log;
        random = new Random();
    }

    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId) throws WrongSequenceException, IOException {
        return sendPacket(cmd, data, slaveId, timeout);
    }

    @Override
    public byte[] sendPacket(int cmd, byte[] data, int slaveId, int timeout) throws WrongSequenceException, IOException {
        Exception last = null;
        port.setTimeout(timeout);
        seqFlag = !seqFlag;

        try {
            for (int i = 0; i < attemptsCount; i++) {
                try {
                    // Drops stale bytes in both directions so a leftover reply from an earlier
                    // attempt is not taken as this one's.
                    port.flush(Flush.RxTx);
                    byte[] req = createTrasportPacket(cmd, data, slaveId, seqFlag);

                    if (log.isDebugEnabled()) {
                        log.debug(">>" + ByteUtils.bytesToHexSpaced(req));
                    }


                    port.write(req);
                    // Scans up to 100 bytes for the start byte. If none turns up, the attempt ends
                    // without an exception and the next one starts with no pause.
                    for (int j = 0; j < 100; j++) {
                        int bt = port.readByte();


                        if (bt == 0x7F) {
                            log.debug("start byte found");
                            byte hdr[] = new byte[2];
                            for (int k = 0; k < hdr.length; k++) {
                                hdr[k] = (byte) port.readByte();
                                // A doubled 0x7F in the header is read as one byte.
                                if ((hdr[k] & 0xFF) == 0x7F) {
                                    port.readByte();
                                }
                            }
                            log.debug("<<header: " + ByteUtils.bytesToHexSpaced(hdr));
                            // The second header byte is the payload length, and two CRC bytes
                            // follow the payload. Example: length 3 gives lenOth 5.
                            int lenOth = (hdr[1] & 0xFF) + 2;
                            List<Byte> oth1 = new LinkedList<Byte>();
                            while (oth1.size() < lenOth) {
                                int nb = port.readByte();
                                if (nb == 0x7F) {
                                    int nbb = port.readByte();
                                    // A 0x7F followed by any other byte is logged, the second byte
                                    // is dropped and a single 0x7F is kept.
                                    if (nbb != 0x7F) {
                                        log.warn("Wrong sequence 7F " + String.format("%02X", nbb));
                                    }
                                    oth1.add((byte) 0x7F);
                                } else {
                                    oth1.add((byte) nb);
                                }
                            }
                            log.debug("<<readed: " + ByteUtils.listToHex(oth1));
                            byte[] oth = ByteUtils.listToBytes(oth1);

                            // Rebuilds the unstuffed frame as start byte, two header bytes,
                            // payload and CRC. With lenOth 5 that is 8 bytes.
                            byte[] response = new byte[3 + lenOth];
                            response[0] = 0x7F;
                            System.arraycopy(hdr, 0, response, 1, hdr.length);
                            System.arraycopy(oth, 0, response, 3, oth.length);

                            if (log.isDebugEnabled()) {
                                log.debug("<<" + ByteUtils.bytesToHexSpaced(response));
                            }
                            // The check is given 1, the same value makeCrc16 gets in
                            // createTrasportPacket, so both sides leave the start byte at index 0
                            // out.
                            if (!crc16.checkCrc16(response, 1)) {
                                throw new IOException("Crc is't correct: " + ByteUtils.bytesToHexSpaced(response));
                            }
                            // Re-stuffing the reply and matching it against the sent bytes catches
                            // the request coming straight back on the line. This plain Exception
                            // is not an IOException, so the outer catch ends all retries at once.
                            if (Arrays.equals(pack(response), req)) {
                                throw new Exception("Echo detected");
                            }

                            // Strips the start byte, the header and the CRC: an 8-byte frame with
                            // a 3-byte payload leaves 3.
                            byte[] result = new byte[response.length - 5];
                            System.arraycopy(response, 3, result, 0, result.length);
                            if (log.isDebugEnabled()) {
                                log.debug("<|" + ByteUtils.bytesToHexSpaced(result));
                            }
                            return result;

                        } else {
                          log.debug("unknown byte: "+ String.format("0x%02x",bt));
                        }

                    }

                } catch (IOException ex) {
                    // Sleeps 0 to attemptPause-1 ms, then reopens and flushes the port before the
                    // next attempt.
                    Thread.sleep(random.nextInt(attemptPause));
                    port.close();
                    port.open();
                    port.flush(Flush.RxTx);
                    log.debug("Erron on process packet", ex);
                    last = ex;
                }
            }
        } catch (InterruptedException ex) {
            // Restores the thread's interrupt flag and falls through to the final throw, so no
            // further attempts run.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            last = ex;
        }
        // Reached after every attempt fails, or at once when attemptsCount is zero or less. The
        // cause is null if no exception was caught.
        throw new IOException("Send failed with " + attemptsCount + " attempts", last);
    }

    /**
     * Lays out start byte, address, length, command, data and CRC, then stuffs the result. The
     * length byte counts command plus data: 2 data bytes give 8 bytes before stuffing and a length
     * of 3. The CRC is stored low byte first.
     */
    private byte[] createTrasportPacket(int cmd, byte[] data, int slaveId, boolean retransmission) {
        byte[] result = new byte[6 + (data == null ? 0 : data.length)];
        result[0] = 0x7F; // stx
        result[1] = (byte) slaveId; //id
        if (retransmission) {
            // The sequence flag rides in the top bit of the address byte, so address 0x10 with the
            // flag set becomes 0x90.
            result[1] |= 0x80;
        }
        result[2] = (byte) (result.length - 5); //len
        result[3] = (byte) cmd; // cmd
        if (data != null) {
            System.arraycopy(data, 0, result, 4, data.length); //info
        }
        int crc = crc16.makeCrc16(result, 1);
        result[result.length - 2] = (byte) (crc & 0xFF);
        result[result.length - 1] = (byte) ((crc >> 8) & 0xFF);
        return pack(result);
    }

    /**
     * Keeps the first byte as it is and doubles every later 0x7F, so 7F 00 7F becomes 7F 00 7F 7F.
     * data must be non-empty.
     */
    private byte[] pack(byte[] data) {
        log.debug(">>" + ByteUtils.bytesToHexSpaced(data) + "(unpacked)");
        List<Byte> packed = new LinkedList<Byte>();
        packed.add(data[0]);
        for (int i = 1; i < data.length; i++) {
            if ((data[i] & 0xFF) == 0x7f) {
                packed.add((byte) 0x7F);
                packed.add((byte) 0x7F);
            } else {
                packed.add(data[i]);
            }
        }

        log.debug(">>" + ByteUtils.listToHex(packed) + "(packed)");
        return ByteUtils.listToBytes(packed);
    }

    public void setAttempts(int attemptsCount) {
        this.attemptsCount = attemptsCount;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAttemptPause(int attemptPause) {
        this.attemptPause = attemptPause;
    }

    /**
     * Sets the flag false, so the next sendPacket, which flips the flag first, sends it set.
     */
    public void resetSeqFlag() {
        seqFlag = false;
    }
}
