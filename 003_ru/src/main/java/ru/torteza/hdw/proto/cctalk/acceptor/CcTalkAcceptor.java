/*
 * Wraps ccTalk request and reply commands to a coin acceptor over the connection inherited from
 * CoinAcceptor, which is built from a serial port and a device address. Each method passes a
 * header number and optional data bytes, then decodes the reply: single unsigned bytes, three-byte
 * counters with the low byte first, a self-check result with an optional second byte, or the
 * buffered credit block split into event pairs. Every method shares that one connection, and any
 * IOException from an exchange goes straight to the caller.
 */
package ru.torteza.hdw.proto.cctalk.acceptor;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoinAcceptor;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

// ccTalk coin acceptor: each method sends a single command header
public final class CcTalkAcceptor extends CoinAcceptor {

    /**
     * Uses device address 2 when the caller gives none.
     */
    public CcTalkAcceptor(SerialPort port, Logger logger) {
        super(port, 2, logger);
    }

    // dest is the device address used for every command
    public CcTalkAcceptor(SerialPort port, int dest, Logger logger) {
        super(port, dest, logger);
    }

    public int requestStatus() throws IOException {
        // Only the first reply byte is read; an empty reply array throws
        // ArrayIndexOutOfBoundsException.
        return ByteUtil.toUnsigned(connection.sendCommandWithData(248, null)[0]);
    }

    // header 249, no data, returns 2 bytes
    private ProductInfo getCommsRevision() throws IOException {
        int p = 0;
        // p++ walks the reply in order, so the first byte becomes the first ProductInfo argument
        // and the second byte the second.
        byte[] rb = connection.sendCommandWithData(249, null);
        return new ProductInfo(ByteUtil.toUnsigned(rb[p++]), ByteUtil.toUnsigned(rb[p++]));
    }

    private int getDispenseCount() throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(243, null)[0]);
    }

    private void setInhibitMask(int bitmask) throws IOException {
        connection.sendCommandWithData(240, ByteUtil.fromInts(bitmask));
    }

    private void setPathInhibitMask(int bitmask) throws IOException {
        connection.sendCommandWithData(238, ByteUtil.fromInts(bitmask));
    }

    private byte[] getRawStatus() throws IOException {
        return connection.sendCommandChecked(237, true);
    }

    private int getEventCounter() throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(236, null)[0]);
    }

    // the mask is sent as two bytes, low byte first
    public void getBlockCounter(int mask) throws IOException {
        // The byte cast keeps only the low eight bits of each part, so 0x1234 goes out as 0x34,
        // 0x12 and any bits above 15 are dropped.
        connection.sendCommandWithData(231, new byte[] {(byte) mask, (byte) (mask >> 8)});
    }

    private int getPollingCounter() throws IOException {
        return ByteUtil.EndianCodec.readUInt16LE(connection.sendCommandWithData(230, null), 0, 2);
    }

    private void setRejectMask(int bitmask) throws IOException {
        connection.sendCommandWithData(233, ByteUtil.fromInts(bitmask));
    }

    private SelfCheckState getSelfCheckState() throws IOException {
        byte[] data = connection.sendCommandWithData(232, null);
        // extraInfo is null when the reply has a single byte; a second byte becomes the extra
        // value as 0 to 255.
        return new SelfCheckState(ByteUtil.toUnsigned(data[0]), data.length > 1
                                                                ? Integer.valueOf(ByteUtil.toUnsigned(data[1])) : null);
    }

    // returns the event counter from the first byte and the five event pairs that follow it
    public BufferedCredit readBufferedCredit() throws IOException {
        byte[] data = connection.sendCommandWithData(229, null);
        // Index 0 holds the event counter, so the pairs start at index 1; pair i reads bytes 1+2i
        // and 2+2i, and the reply must hold at least 11 bytes or the loop throws
        // ArrayIndexOutOfBoundsException.
        int p = 1;
        EventPair[] pairs = new EventPair[5];
        for (int i = 0; i < pairs.length; i++) {
            // The two p++ are evaluated left to right, so the first byte goes to code and the next
            // to value; & 0xff turns each signed byte into 0 to 255.
            EventPair pair = new EventPair(data[p++] & 0xff, data[p++] & 0xff);
            pairs[i] = pair;
        }
        return new BufferedCredit(ByteUtil.toUnsigned(data[0]), pairs);
    }

    // the mask is not used, the value 1 is always sent
    public void enableMasterInhibit(int mask) throws IOException {
        connection.sendCommandWithData(228, ByteUtil.fromInts(1));
    }

    private int getSorterStatus() throws IOException {
        return connection.sendCommandWithData(227, null)[0];
    }

    // three-byte counter, low byte first
    private Integer getCreditCounter() throws IOException {
        byte[] response = connection.sendCommandChecked(226, true);
        // The counter is null when sendCommandChecked returns null; otherwise, for example, reply
        // 0x10, 0x27, 0x00 gives 16 + 39*256 = 10000, and the largest possible value is 16777215.
        return response != null ? ByteUtil.toUnsigned(response[0])
            + (ByteUtil.toUnsigned(response[1]) << 8)
            + (ByteUtil.toUnsigned(response[2]) << 16) : null;
    }

    private Integer getErrorCounter() throws IOException {
        byte[] response = connection.sendCommandChecked(225, true);
        // Decoded exactly like getCreditCounter; getSorterCounter and getPathCounter below repeat
        // the same decoding with other headers.
        return response != null ? ByteUtil.toUnsigned(response[0])
            + (ByteUtil.toUnsigned(response[1]) << 8)
            + (ByteUtil.toUnsigned(response[2]) << 16) : null;
    }

    private Integer getSorterCounter() throws IOException {
        byte[] response = connection.sendCommandChecked(194, true);
        return response != null ? ByteUtil.toUnsigned(response[0])
            + (ByteUtil.toUnsigned(response[1]) << 8)
            + (ByteUtil.toUnsigned(response[2]) << 16) : null;
    }

    private Integer getPathCounter() throws IOException {
        byte[] response = connection.sendCommandChecked(193, true);
        return response != null ? ByteUtil.toUnsigned(response[0])
            + (ByteUtil.toUnsigned(response[1]) << 8)
            + (ByteUtil.toUnsigned(response[2]) << 16) : null;
    }

    private void setPayoutMask(int bitmask) throws IOException {
        connection.sendCommandWithData(222, ByteUtil.fromInts(bitmask));
    }

    private int getPollPeriod() throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(221, null)[0]);
    }

    private void setCreditLimit(int limit) throws IOException {
        connection.sendCommandWithData(135, ByteUtil.fromInts(limit));
    }

    private int getSorterPathStatus(int position) throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(209, ByteUtil.fromInts(position))[0]);
    }

    private void setSorterPath(int position, int path) throws IOException {
        connection.sendCommandWithData(210, ByteUtil.fromInts(position, path));
    }

    private int getSorterInhibit() throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(188, null)[0]);
    }

    private void setPathOverride(int path) throws IOException {
        connection.sendCommandWithData(189,
                ByteUtil.fromInts(path));
    }

    private Integer getCoinStatus(int coinId) throws IOException {
        byte[] buf = connection.exchange(180, ByteUtil.fromInts(coinId), true, null, null);
        // A null reply from exchange gives null instead of a status; otherwise the first byte is
        // returned as an unsigned value.
        return buf != null ? (Integer) ByteUtil.toUnsigned(buf[0]) : null;
    }

    private int readCoinSettings(int coinId, int settings) throws IOException {
        return ByteUtil.toUnsigned(connection.sendCommandWithData(181,
                ByteUtil.fromInts(coinId, settings))[0]);
    }

    // returns null when the device answers with "......" or the text cannot be built
    public String getDisplayText(int position) throws IOException {
        String text = null;
        byte[] data;
        data = connection.sendCommandWithData(184, ByteUtil.fromInts(position));
        try {
            // new String(byte[]) decodes with the platform default charset; a null reply makes it
            // throw NullPointerException, which the catch turns into null.
            text = new String(data);
            if ("......".equals(text)) {
                text = null;
            }
        } catch (Exception e) {
            text = null;
        }
        return text;
    }

    private Integer getPayoutCount() throws IOException {
        byte[] buf = connection.sendCommandChecked(173, true);
        // A null reply is passed on as null; otherwise only the first byte is used.
        return buf != null ? (Integer) ByteUtil.toUnsigned(buf[0]) : null;
    }

}
