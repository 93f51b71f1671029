/*
 * Queries the payout device at a destination address, 3 unless one is given, through the conn and
 * log inherited from CoreApi. It offers counter and coin queries, plus per-hopper HopperApi
 * objects that share the same connection. Each query reads reply bytes by fixed index, so a short
 * reply throws ArrayIndexOutOfBoundsException.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CoreApi;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public class PayoutApi extends CoreApi {

    /**
     * HopperApi instances by address, filled lazily by getHopperApi.
     */
    private Map<Integer, HopperApi> hApis;

    public PayoutApi(SerialPort port, Logger log) {
        this(port, log, 3);
    }

    public PayoutApi(SerialPort port, Logger log, int dest) {
        super(port, log, dest);
        // Set after super(...), so it is in place for every later request on this port.
        port.setTimeout(2000);
        hApis = new HashMap<>();
    }

    public HopperApi getHopperApi(int address) {
        // The first call for an address constructs and stores the instance, and later calls return
        // the same object. An address outside 3..9 throws in the HopperApi constructor, and
        // nothing is cached.
        HopperApi ha = hApis.get(address);
        if (ha == null) {
            ha = new HopperApi(conn, address, log);
            hApis.put(address, ha);
        }
        return ha;
    }

    public int requestAbsoluteCount(int hopperNo) throws IOException, NakException, BusyException {
        // The payload comes from conv(hopperNo). The whole reply is logged at debug level, then
        // only its first byte is returned.
        byte[] data = conn.sendMessage(207, conv(hopperNo));
        log.debug("requestAbsoluteCount: " + ByteUtils.bytesToHexSpaced(data));
        return ByteUtils.toByte(data[0]);
    }

    public int requestCapacity(int hopperNo) throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(186, conv(hopperNo));
        log.debug("requestCapacity: " + ByteUtils.bytesToHexSpaced(data));
        return ByteUtils.toByte(data[0]);
    }

    public int requestFloat(int hopperNo) throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(174, conv(hopperNo));
        log.debug("requestFloat: " + ByteUtils.bytesToHexSpaced(data));
        return ByteUtils.toByte(data[0]);
    }

    public String requestHopperCoin() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(171);
        // Reply bytes are decoded with the platform default charset.
        return new String(data);
    }

    public int requestHopperDispenseCount() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(168);
        // three-byte counter, least significant byte first
        return ByteUtils.toByte(data[0]) + (ByteUtils.toByte(data[1]) << 8) + (ByteUtils.toByte(data[2]) << 16);
    }

    public String requestCoinHopperValue(int position) throws IOException, NakException, BusyException {
        // Only the low 8 bits of position are sent, so 257 goes out as 1.
        byte[] data = conn.sendMessage(131, new byte[]{(byte) (position & 0xff)});
        try {
            String res = new String(data);
            // A reply of six dots counts as no value and is returned as null.
            return "......".equals(res) ? null : res;
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] addressPoll() throws IOException {
        // Uses sendSimpleMessage and declares only IOException, unlike the other queries.
        return conn.sendSimpleMessage(253);
    }
}
