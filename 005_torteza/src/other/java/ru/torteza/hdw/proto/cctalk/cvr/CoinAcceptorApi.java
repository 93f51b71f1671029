/*
 * Exposes coin-acceptor commands as methods on top of CoreApi: each call passes a command code and
 * optional argument bytes to conn.sendMessage, then decodes the reply bytes into an int, a small
 * holder object or null. Setters return nothing or a reply byte, while readers index fixed
 * offsets, so a reply shorter than expected throws ArrayIndexOutOfBoundsException. Methods that
 * pass a true flag to sendMessage either return the reply as is or check it for null and return
 * null, while the others dereference the reply directly.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoreApi;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

public class CoinAcceptorApi extends CoreApi {
    /**
     * Defaults the destination address to 0x02; the other constructor takes it explicitly.
     */
    public CoinAcceptorApi(SerialPort port, Logger log) {
        super(port, 0x02, log);
    }

    public CoinAcceptorApi(SerialPort port, int dest, Logger log) {
        super(port, dest, log);
    }

    public int requestStatus() throws IOException {
        byte[] data = conn.sendMessage(0xF8);
        return BU.c(data[0]);
    }

    public PoolingPriority requestPoolingPriority() throws IOException {
        byte[] data = conn.sendMessage(0xF9);
        return new PoolingPriority(BU.c(data[0]), BU.c(data[1]));
    }

    public int requestDatabaseVersion() throws IOException {
        byte[] data = conn.sendMessage(0xF3);
        return BU.c(data[0]);
    }

    public void testSolenoids(int bitmask) throws IOException {
        conn.sendMessage(0xF0, conv(bitmask));
    }

    public void testOutputLines(int bitmask) throws IOException {
        conn.sendMessage(0xEE, conv(bitmask));
    }

    public byte[] readInputLines() throws IOException {
        return conn.sendMessage(0xED, true);
    }

    public int readOptoStates() throws IOException {
        return BU.c(conn.sendMessage(0xEC)[0]);
    }

    public void modifyInhibitStatus(int mask) throws IOException {
        // The mask goes out low byte first, so 0x0103 is sent as {0x03, 0x01}; bits above 15 are
        // dropped.
        conn.sendMessage(0xE7, new byte[]{(byte) (mask & 0xFF), (byte) ((mask >> 8) & 0xFF)});
    }

    public int requestInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(0xE6);
        return BU.csle(data, 0);
    }

    public void latchOutputLines(int bitmask) throws IOException {
        conn.sendMessage(0xE9, conv(bitmask));
    }

    public SelfCheckState performSelfCheck() throws IOException {
        byte[] data = conn.sendMessage(0xE8);
        // A one-byte reply leaves extraInfo null; a longer one uses only the second byte.
        return new SelfCheckState(BU.c(data[0]), data.length > 1 ? BU.c(data[1]) : null);
    }

    public BufferedCredit readBufferedCredit() throws IOException {
        byte[] data = conn.sendMessage(0xE5);
        // The reply is read as data[0] for the count followed by five byte pairs at offsets 1 to
        // 10, e.g. i = 4 reads data[9] and data[10], so it must be at least 11 bytes long.
        EventPair[] eps = new EventPair[5];
        for (int i = 0; i < 5; ++i) {
            // Masking with 0xFF turns each signed byte into 0 to 255 before it reaches EventPair.
            EventPair ep = new EventPair(data[2 * i + 1] & 0xFF, data[2 * i + 2] & 0xFF);
            eps[i] = ep;
        }

        return new BufferedCredit(BU.c(data[0]), eps);
    }

    public void modifyMasterInhibitStatus(int mask) throws IOException {
        conn.sendMessage(0xE4, conv(mask));
    }

    public int requestMasterInhibitStatus() throws IOException {
        byte[] data = conn.sendMessage(0xE3);
        return data[0];
    }

    public Integer requestInsertionCounter() throws IOException {
        byte[] data = conn.sendMessage(0xE2, true);
        if (data != null) {
            // 3-byte little-endian counter
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
        }
        return null;
    }

    public Integer requestAcceptCounter() throws IOException {
        byte[] data = conn.sendMessage(0xE1, true);
        if (data != null) {
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
        }
        return null;
    }

    public Integer requestRejectCounter() throws IOException {
        byte[] data = conn.sendMessage(0xC2, true);
        if (data != null) {
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
        }
        return null;
    }

    public Integer requestFraudCounter() throws IOException {
        byte[] data = conn.sendMessage(0xC1, true);
        if (data != null) {
            return BU.c(data[0]) + (BU.c(data[1]) << 8) + (BU.c(data[2]) << 16);
        }
        return null;
    }

    public void modifySorterOverrideStatus(int mask) throws IOException {
        conn.sendMessage(0xDE, conv(mask));
    }

    public int requestSorterOverrideStatus() throws IOException {
        return BU.c(conn.sendMessage(0xDD)[0]);
    }

    public void setAcceptLimit(int limit) throws IOException {
        conn.sendMessage(0x87, conv(limit));
    }

    public int requestSorterPaths(int position) throws IOException {
        byte[] res = conn.sendMessage(0xD1, conv(position));
        return BU.c(res[0]);
    }

    public void modifySorterPaths(int position, int path) throws IOException {
        // Both position and path go through one conv call, in that order.
        conn.sendMessage(0xD2, conv(position, path));
    }

    public int requestDefaultSorterPath() throws IOException {
        byte[] res = conn.sendMessage(0xBC);
        return BU.c(res[0]);
    }

    public void modifyDefaultSorterPath(int path) throws IOException {
        conn.sendMessage(0xBD, conv(path));
    }

    public Integer requestSecuritySettings(int coinId) throws IOException {
        // This overload takes two extra null arguments alongside the true flag; a null reply gives
        // null.
        byte[] res = conn.sendMessage(0xB4, conv(coinId), true, null, null);
        if (res != null) {
            return BU.c(res[0]);
        }
        return null;
    }

    public int modifySecuritySettings(int coinId, int settings) throws IOException {
        // Returns the first reply byte, so the reply must be non-empty.
        byte[] res = conn.sendMessage(0xB5, conv(coinId, settings));
        return BU.c(res[0]);
    }

    public String requestCoinId(int position) throws IOException {
        byte[] data = conn.sendMessage(0xB8, conv(position));
        try {
            // new String(data) decodes with the platform default charset.
            String res = new String(data);
            // A reply of six dots yields null, as does any exception while building the string; an
            // IOException from sendMessage is outside the try and still propagates.
            if (!"......".equals(res)) {
                return res;
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public Integer requestThermistorReading() throws IOException {
        byte[] res = conn.sendMessage(0xAD, true);
        if (res != null) {
            return BU.c(res[0]);
        }
        return null;
    }
}
