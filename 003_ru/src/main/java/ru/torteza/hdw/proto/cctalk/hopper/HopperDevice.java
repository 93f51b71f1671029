/*
 * Extends CoinAcceptor with hopper-level commands. It keeps one lazily created HopperCommands per
 * hopper address in a map. Its own methods each send one request through the inherited connection
 * and decode the reply as a first unsigned byte, as text, or as a three-byte count.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CoinAcceptor;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;

public final class HopperDevice extends CoinAcceptor {
    private Map<Integer, HopperCommands> hoppers;

    private HopperDevice(SerialPort port, Logger log) {
        this(port, 0x03, log);
    }

    private HopperDevice(SerialPort port, int dest, Logger log) {
        super(port, 0x03, log);
        port.setTimeout(2000);
        hoppers = new HashMap<Integer, HopperCommands>();
    }

    private HopperCommands requestBlock(int address) {
        // Later calls with the same address get the cached instance. An address outside 3..9 makes
        // the HopperCommands constructor throw, so nothing is stored for it.
        HopperCommands result = hoppers.get(address);
        if (result == null) {
            result = new HopperCommands(connection, address, log);
            hoppers.put(address, result);
        }

        return result;
    }

    private int readCoinId(int hopperNo) throws IOException {
        byte[] result = connection.sendCommandWithData(207, ByteUtil.fromInts(new int[] {hopperNo}));
        return ByteUtil.toUnsignedInt(result[0]);
    }

    private int readDispenseCount(int hopperNo) throws IOException {
        byte[] result = connection.sendCommandWithData(186, ByteUtil.fromInts(new int[]{hopperNo}));
        return ByteUtil.toUnsignedInt(result[0]);
    }

    private int readHopperStatus(int hopperNo) throws IOException {
        byte[] result = connection.sendCommandWithData(174, ByteUtil.fromInts(new int[]{hopperNo}));
        return ByteUtil.toUnsignedInt(result[0]);
    }

    private String requestHopperCoin() throws IOException {
        byte[] result = connection.sendCommandWithData(171, null);
        return new String(result);
    }

    private int requestHopperDispenseCount() throws IOException {
        byte[] result =  connection.sendCommandWithData(168, null);
        // three bytes, least significant first
        return ByteUtil.toUnsignedInt(result[0]) + (ByteUtil.toUnsignedInt(result[1]) << 8) + (ByteUtil.toUnsignedInt(result[2]) << 16);
    }

    private String readCoinLabel(int position) throws IOException {
        byte[] result = connection.sendCommandWithData(131,  new byte[]{(byte)position});
        try {
            String s = new String(result);
            // A reply of six dots becomes null. A null reply makes new String throw, and the catch
            // also turns that into null.
            return "......".equals(s) ? null : s;
        } catch (Exception ex) {
            return null;
        }
    }
}
