/*
 * Drives a coin acceptor over a serial port with one method per request. Each method sends a
 * numeric command through the inherited conn and decodes the reply bytes into ints, masks or small
 * value objects. Replies are decoded by fixed byte positions, so each decoder relies on the device
 * sending at least the bytes it indexes. Methods that use the sendMessage overloads taking true
 * return null when the reply is null; the others index the reply directly.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoreApi;
import ru.torteza.hdw.proto.cctalk.acceptor.EventPair;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

public class CoinAcceptorApi extends CoreApi {

    /**
     * Passes destination 2, where the other constructor takes dest from the caller.
     */
    public CoinAcceptorApi(SerialPort port, Logger log) {
        super(port, 2, log);
    }

    public CoinAcceptorApi(SerialPort port, int dest, Logger log) {
        super(port, dest, log);
    }

    /**
     * Adapts a log4j logger by looking up an slf4j logger of the same name, then delegates to the
     * slf4j constructor.
     */
    public CoinAcceptorApi(SerialPort port, org.apache.log4j.Logger log) {
        this(port, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }

    public CoinAcceptorApi(SerialPort port, int dest, org.apache.log4j.Logger log) {
        this(port, dest, org.slf4j.LoggerFactory.getLogger(log.getName()));
    }


    public int requestStatus() throws IOException {
        byte[] data = conn.sendMessage(248);

        return ByteUtil.toUnsigned(data[0]);
    }

    public PoolingPriority requestPoolingPriority() throws IOException {
        byte[] data = conn.sendMessage(249);
        // Reply byte 0 and byte 1 become the two PoolingPriority arguments, in that order.
        return new PoolingPriority(ByteUtil.toUnsigned(data[0]), ByteUtil.toUnsigned(data[1]));
    }

    public int requestDatabaseVersion() throws IOException {
        byte[] data = conn.sendMessage(243);

        return ByteUtil.toUnsigned(data[0]);
    }

    public void testSolenoids(int bitmask) throws IOException {
        conn.sendMessage(240, ByteUtil.fromInts(bitmask));
    }

    public void testOutputLines(int bitmask) throws IOException {
        conn.sendMessage(238, ByteUtil.fromInts(bitmask));
    }

    public byte[] readInputLines() throws IOException {
        // Returns the reply bytes unchanged, leaving their decoding to the caller.
        return conn.sendMessage(237, true);
    }

    public int readOptoStates() throws IOException {
        return ByteUtil.toUnsigned(conn.sendMessage(236)[0]);
    }

    /**
     *
     * @param mask маска представлена в виде 0bbbb00, bbbb - "1" не разрешать прием монеты соответствующая позиции
     * @throws IOException
     */
    public void modifyInhibitStatus(int mask) throws IOException {
        // Sends the mask low byte first. For mask 0x0103 the data bytes are 0x03 then 0x01, and
        // bits above 15 are dropped.
        conn.sendMessage(231, new byte[] {(byte)(mask & 0xFF), (byte)((mask >> 8) & 0xFF)});
    }

    /**
     * Вернет маску ограничения, в которой - "1" не разрешать прием монеты соответствующая позиции
     * @throws IOException
     */
    public int requestInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(230);
        // Reads the two-byte mask back in the same low-byte-first order that modifyInhibitStatus
        // writes.
        return ByteUtil.EndianCodec.readUInt16LE(data, 0, 2);
    }

    public void latchOutputLines(int bitmask) throws IOException {
        conn.sendMessage(233, ByteUtil.fromInts(bitmask));
    }

    public SelfCheckState performSelfCheck() throws IOException {
        byte[] data = conn.sendMessage(232);

        // The second byte is optional: a one-byte reply yields a null second value instead of an
        // index error.
        return new SelfCheckState(
                ByteUtil.toUnsigned(data[0]),
                data.length > 1 ? Integer.valueOf(ByteUtil.toUnsigned(data[1])) : null
        );
    }

    public BufferedCredit readBufferedCredit() throws IOException {
        byte[] data = conn.sendMessage(229);
        EventPair[] eps = new EventPair[] {
                null, null, null, null, null
        };
        // Byte 0 holds the event counter and the pairs follow it, so pair i uses bytes 2i+1 and
        // 2i+2. For i=4 these are bytes 9 and 10, so a reply shorter than 11 bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<5; i++) {
            // Masking with 0xFF turns each signed Java byte into the range 0..255, so byte -1
            // becomes 255.
            EventPair ep = new EventPair(data[i*2 + 1] & 0xFF, data[i*2 + 2] & 0xFF);
            eps[i] = ep;
        }
        return new BufferedCredit(ByteUtil.toUnsigned(data[0]), eps);
    }

    public void modifyMasterInhibitStatus(int mask) throws IOException {
        conn.sendMessage(228, ByteUtil.fromInts(mask));
    }

    public int requestMasterInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(227);
        return data[0];
    }

    public Integer requestInsertionCounter() throws IOException {
        byte[] data = conn.sendMessage(226, true);
        // Assembles a three-byte count with byte 0 lowest. Unsigned bytes 16, 39, 0 give 16 +
        // 39*256 + 0 = 10000, and a null reply gives null.
        if (data!=null)
            return ByteUtil.toUnsigned(data[0]) + (ByteUtil.toUnsigned(data[1]) << 8) + (ByteUtil.toUnsigned(data[2]) << 16);
        else
            return null;
    }

    /**
     * Decoded and null-checked the same way as requestInsertionCounter.
     */
    public Integer requestAcceptCounter() throws IOException {
        byte[] data = conn.sendMessage(225, true);
        if (data!=null)
            return ByteUtil.toUnsigned(data[0]) + (ByteUtil.toUnsigned(data[1]) << 8) + (ByteUtil.toUnsigned(data[2]) << 16);
        else
            return null;
    }

    /**
     * Decoded and null-checked the same way as requestInsertionCounter.
     */
    public Integer requestRejectCounter() throws IOException {
        byte[] data = conn.sendMessage(194, true);
        if (data!=null) {
                        return ByteUtil.toUnsigned(data[0]) + (ByteUtil.toUnsigned(data[1]) << 8)
                    + (ByteUtil.toUnsigned(data[2]) << 16);
        }
        else
            return null;
    }

    /**
     * Decoded and null-checked the same way as requestInsertionCounter.
     */
    public Integer requestFraudCounter() throws IOException {
        byte[] data = conn.sendMessage(193, true);
        if (data!=null) {
            return ByteUtil.toUnsigned(data[0]) + (ByteUtil.toUnsigned(data[1]) << 8)
                    + (ByteUtil.toUnsigned(data[2]) << 16);
        }
        else
            return null;
    }

    /**
     *
     * @param mask маска представлена в виде 00b0, где b - "1" - не перемещать монету в приемный лоток
     * @throws IOException
     */
    public void modifySorterOverrideStatus(int mask) throws IOException {
        conn.sendMessage(222, ByteUtil.fromInts(mask));
    }

    /**
     *
     * @return маска ограничений в 00b0 формате, b - "1" не прием в локоток
     * @throws IOException
     */
    public int requestSorterOverrideStatus() throws IOException {
        return ByteUtil.toUnsigned(conn.sendMessage(221)[0]);
    }


    public void setAcceptLimit(int limit) throws IOException {
        conn.sendMessage(135, ByteUtil.fromInts(limit));
    }

    public int requestSorterPaths(int position) throws IOException {
        // The position is sent as the request data, and the first reply byte is returned as the
        // path.
        byte[] res = conn.sendMessage(209, ByteUtil.fromInts(position));

        return ByteUtil.toUnsigned(res[0]);
    }

    /**
     * @param position срабатывание эл. магнита 0-3
     * @param path кодозамещения
     * @throws IOException
     */
    public void modifySorterPaths(int position, int path) throws IOException {
        // Position and path go out as two data values, in that order.
        conn.sendMessage(210, ByteUtil.fromInts(position, path));
    }

    public int requestDefaultSorterPath() throws IOException {
        byte[] res = conn.sendMessage(188);

        return ByteUtil.toUnsigned(res[0]);
    }

    /**
     * Позиция кодозамещения, которая будет выбрана по умолчанию
     * @throws IOException
     */
    public void modifyDefaultSorterPath(int path) throws IOException {
        conn.sendMessage(189, ByteUtil.fromInts(path));
    }


    public Integer requestSecuritySettings(int coinId) throws IOException {
        // Uses the five-argument sendMessage overload with true and two nulls, and a null reply
        // gives null.
        byte[] res = conn.sendMessage(180, ByteUtil.fromInts(coinId), true, null, null);
        if (res!=null)
            return ByteUtil.toUnsigned(res[0]);
        else
            return null;
    }

    public int modifySecuritySettings(int coinId, int settings) throws IOException {
        byte[] res = conn.sendMessage(181, ByteUtil.fromInts(coinId, settings));
        // Returns the first reply byte, so the caller gets the device's answer to the change.
        return ByteUtil.toUnsigned(res[0]);
    }

    public String requestCoinId(int position) throws IOException {
        byte[] data = conn.sendMessage(184, ByteUtil.fromInts(position));
        try {
            // new String(byte[]) decodes the reply with the platform default charset.
            String res = new String(data);
            // A reply of six dots is treated as an empty position and mapped to null. Any
            // exception from the conversion also gives null.
            if (!"......".equals(res))
                return res;
            else
                return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public Integer requestThermistorReading() throws IOException {
        byte[] res = conn.sendMessage(173, true);
        if (res!=null)
            return ByteUtil.toUnsigned(res[0]);
        else
            return null;
    }


}
