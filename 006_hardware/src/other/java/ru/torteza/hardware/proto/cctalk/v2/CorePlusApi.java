/*
 * Wraps a Connection with typed calls for common ccTalk device queries, each sending one header to
 * the connection's default destination. Replies come back as data bytes from
 * Connection.sendMessage and are decoded here, or for some calls only logged. The date, checksum
 * and encryption queries pass checkSupport, so a device that stays silent yields null and a logged
 * nothing rather than an exception. Those queries return 0 whatever the reply.
 */
package ru.torteza.hardware.proto.cctalk.v2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.io.util.ByteUtils;

public class CorePlusApi {
    private Connection conn;
    private Logger log;

    public CorePlusApi(Connection conn, Logger log) {
        if (conn == null) {
            throw new NullPointerException("ccTalkConnection");
        } else if (log == null) {
            throw new NullPointerException("Logger");
        } else {
            this.conn = conn;
            this.log = log;
        }
    }

    /**
     * Three little-endian bytes. Data 01 02 03 gives 0x030201 = 197121. A reply shorter than three
     * bytes throws ArrayIndexOutOfBoundsException.
     */
    public int requestSerialNumber() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(242);
        return (data[0] & 255) + ((data[1] & 255) << 8) + ((data[2] & 255) << 16);
    }

    public String requestSoftwareRevision() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(241);
        // Decoded with the platform default charset.
        return new String(data);
    }

    public DataStorage requestRequestDataStorageAvailability() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(216);
        // Passes the first five reply bytes, as signed bytes, to DataStorage.
        return new DataStorage(data[0], data[1], data[2], data[3], data[4]);
    }

    /**
     * The reply is only logged; the result is always 0.
     */
    public int requestCreationDate() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(196, true);
        if (data != null) {
            this.log.debug("requestCreationDate: " + ByteUtils.bytesToHexSpaced(data));
        }

        return 0;
    }

    public int calculateRomChecksum() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(197, true);
        if (data != null) {
            this.log.debug("calculateRomChecksum: " + ByteUtils.bytesToHexSpaced(data));
        }

        return 0;
    }

    public int requestLastModificationDate() throws IOException, NakException, BusyException {
        byte[] data = this.conn.sendMessage(195, true);
        if (data != null) {
            this.log.debug("requestLastModificationDate: " + ByteUtils.bytesToHexSpaced(data));
        }

        return 0;
    }

    public int requestEncryptionSupport() throws IOException, NakException, BusyException {
        // Sends a fixed six-byte payload with checkSupport on; the reply is only logged and 0 is
        // returned.
        byte[] data = this.conn.sendMessage(111, new byte[]{-86, 85, 0, 0, 85, -86}, true, (Integer)null, (Integer)null);
        if (data != null) {
            this.log.debug("requestEncryptionSupport: " + ByteUtils.bytesToHexSpaced(data));
        }

        return 0;
    }
}
