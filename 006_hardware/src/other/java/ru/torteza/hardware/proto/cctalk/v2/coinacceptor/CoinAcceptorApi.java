/*
 * Sends coin acceptor commands and decodes their replies, one request and one reply per method,
 * through the connection inherited from CoreApi. Each method passes a fixed command number to
 * conn.sendMessage, with argument bytes built by the inherited conv helper where the command takes
 * any. It then turns the reply bytes into an int, a small value object or a string. The class
 * keeps no state of its own, and no method here depends on another having been called first.
 * Device refusals and link errors reach the caller as NakException, BusyException or IOException.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CoreApi;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

/**
 * Only adds the constructor and the command methods; port, logger and dest all go straight to
 * CoreApi.
 */
public class CoinAcceptorApi extends CoreApi {
    public CoinAcceptorApi(SerialPort port, Logger log, int dest) {
        super(port, log, dest);
    }

    /**
     * Returns only the first reply byte; any bytes after it are ignored, and an empty reply throws
     * ArrayIndexOutOfBoundsException.
     */
    public int requestStatus() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(248);
        return ByteUtils.toByte(data[0]);
    }

    /**
     * Needs at least two reply bytes, passed in order to PoolingPriority; a one-byte reply throws
     * ArrayIndexOutOfBoundsException.
     */
    public PoolingPriority requestPoolingPriority() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(249);
        return new PoolingPriority(ByteUtils.toByte(data[0]), ByteUtils.toByte(data[1]));
    }

    public int requestDatabaseVersion() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(243);
        return ByteUtils.toByte(data[0]);
    }

    public void testSolenoids(int bitmask) throws IOException, NakException, BusyException {
        this.conn.sendMessage(240, this.conv(bitmask));
    }

    public void testOutputLines(int bitmask) throws IOException, NakException, BusyException {
        this.conn.sendMessage(238, this.conv(bitmask));
    }

    /**
     * Hands back the raw reply array without decoding it, so the caller must interpret the bytes
     * and also handle a null result.
     */
    public byte[] readInputLines() throws IOException, NakException, BusyException {
        return this.conn.sendMessage(237, true);
    }

    public int readOptoStates() throws IOException, NakException, BusyException {
        return ByteUtils.toByte(this.conn.sendMessage(236)[0]);
    }

    public void modifyInhibitStatus(int mask) throws IOException, NakException, BusyException {
        // Sends 16 bits, low byte first. 0x0103 goes out as 03 01. Bits above 15 are dropped.
        this.conn.sendMessage(231, new byte[]{(byte)(mask & 255), (byte)(mask >> 8 & 255)});
    }

    /**
     * Reads the same two-byte, low-byte-first layout that modifyInhibitStatus sends, so replying
     * 03 01 gives 259.
     */
    public int requestInhibitStatus() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(230);
        return ByteUtils.readUint16LE(data, 0);
    }

    /**
     * The reply is only written to the debug log as spaced hex; callers get nothing back.
     */
    public void latchOutputLines(int bitmask) throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(233, this.conv(bitmask));
        this.log.debug("latchOutputLines: " + ByteUtils.bytesToHexSpaced(data));
    }

    public SelfCheckState performSelfCheck() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(232);
        // extraInfo is null when the reply carries only the fault code. An empty reply throws
        // ArrayIndexOutOfBoundsException.
        return new SelfCheckState(ByteUtils.toByte(data[0]), data.length > 1 ? ByteUtils.toByte(data[1]) : null);
    }

    /**
     * Reply layout is an event counter followed by five two-byte pairs, 11 bytes in all. Pair i
     * uses bytes 2i+1 and 2i+2, so pair 4 uses bytes 9 and 10.
     */
    public BufferedCredit readBufferedCredit() throws IOException, NakException, BusyException {
        // The loop reads up to index 10, so a reply shorter than 11 bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = this.conn.sendMessage(229);
        BufferedCredit bc = new BufferedCredit();
        // Masked to 0..255 so counts above 127 do not turn negative.
        bc.setEventsCount(data[0] & 255);
        EventPair[] eps = new EventPair[5];

        for(int i = 0; i < 5; ++i) {
            // For i = 0 the pair comes from bytes 1 and 2, and for i = 1 from bytes 3 and 4; each
            // byte is masked to 0..255.
            EventPair ep = new EventPair(data[i * 2 + 1] & 255, data[i * 2 + 2] & 255);
            eps[i] = ep;
        }

        bc.setEvents(eps);
        return bc;
    }

    public void modifyMasterInhibitStatus(int mask) throws IOException, NakException, BusyException {
        this.conn.sendMessage(228, this.conv(mask));
    }

    /**
     * Unlike the other single-byte readers, this widens the raw signed byte, so a reply byte of
     * 0xFF returns -1 rather than 255.
     */
    public int requestMasterInhibitStatus() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(227);
        return data[0];
    }

    public Integer requestInsertionCounter() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(226, true);
        // Three-byte little-endian count in the range 0..16777215. Null only when the device gave
        // no reply at all.
        return data != null ? (data[0] & 255) + ((data[1] & 255) << 8) + ((data[2] & 255) << 16) : null;
    }

    public Integer requestAcceptCounter() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(225, true);
        // Same three-byte layout as the insertion counter: bytes 10 27 00 give 16 + 39 * 256 =
        // 10000.
        return data != null ? (data[0] & 255) + ((data[1] & 255) << 8) + ((data[2] & 255) << 16) : null;
    }

    public Integer requestRejectCounter() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(194, true);
        // Same three-byte layout as the insertion counter.
        return data != null ? ByteUtils.toByte(data[0]) + (ByteUtils.toByte(data[1]) << 8) + (ByteUtils.toByte(data[2]) << 16) : null;
    }

    public Integer requestFraudCounter() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(193, true);
        // Decoded exactly like the reject counter, and likewise null only when no reply is
        // returned.
        return data != null ? ByteUtils.toByte(data[0]) + (ByteUtils.toByte(data[1]) << 8) + (ByteUtils.toByte(data[2]) << 16) : null;
    }

    public void modifySorterOverrideStatus(int mask) throws IOException, NakException, BusyException {
        this.conn.sendMessage(222, this.conv(mask));
    }

    public int requestSorterOverrideStatus() throws IOException, NakException, BusyException {
        return ByteUtils.toByte(this.conn.sendMessage(221)[0]);
    }

    public void setAcceptLimit(int limit) throws IOException, NakException, BusyException {
        // The reply is only logged at debug level; no result is returned.
        byte[] res = this.conn.sendMessage(135, this.conv(limit));
        this.log.debug("setAcceptLimit: " + ByteUtils.bytesToHexSpaced(res));
    }

    public int requestSorterPaths(int position) throws IOException, NakException, BusyException {
        byte[] res = this.conn.sendMessage(209, this.conv(position));
        return ByteUtils.toByte(res[0]);
    }

    public void modifySorterPaths(int position, int path) throws IOException, NakException, BusyException {
        // Both values go through conv together, in the order position then path.
        this.conn.sendMessage(210, this.conv(position, path));
    }

    public int requestDefaultSorterPath() throws IOException, NakException, BusyException {
        byte[] res = this.conn.sendMessage(188);
        return ByteUtils.toByte(res[0]);
    }

    public void modifyDefaultSorterPath(int path) throws IOException, NakException, BusyException {
        this.conn.sendMessage(189, this.conv(path));
    }

    public Integer requestSecuritySettings(int coinId) throws IOException, NakException, BusyException {
        // Null when the device does not answer this request.
        byte[] res = this.conn.sendMessage(180, this.conv(coinId), true, (Integer)null, (Integer)null);
        return res != null ? ByteUtils.toByte(res[0]) : null;
    }

    public int modifySecuritySettings(int coinId, int settings) throws IOException, NakException, BusyException {
        // Returns the first reply byte; an empty reply throws ArrayIndexOutOfBoundsException.
        byte[] res = this.conn.sendMessage(181, this.conv(coinId, settings));
        return ByteUtils.toByte(res[0]);
    }

    public String requestCoinId(int position) throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(184, this.conv(position));

        try {
            // Decoded with the platform default charset, so non-ASCII reply bytes can come out
            // differently on different hosts.
            String res = new String(data);
            // Six dots mark a position with no coin defined and map to null. Any failure while
            // decoding also gives null.
            return "......".equals(res) ? null : res;
        } catch (Exception ex) {
            return null;
        }
    }

    public Integer requestThermistorReading() throws IOException, NakException, BusyException {
        byte[] res = this.conn.sendMessage(173, true);
        // Null when the device does not answer. Otherwise it is the first reply byte.
        return res != null ? ByteUtils.toByte(res[0]) : null;
    }
}
