/*
 * Acts as the ccTalk device that hands out per-address HopperCommands objects and issues a few
 * direct requests over the inherited connection. Each private request helper sends one header,
 * then logs or converts the reply, reading from the start of the returned bytes. The constructor
 * sets the port timeout to 2000 before anything is sent.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CcTalkDevice;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.ByteUtils;

public final class HopperManager extends CcTalkDevice {

    /**
     * Cache keyed by hopper address; filled lazily by requestBlock and never cleared.
     */
    private Map<Integer, HopperCommands> hoppers;

    public HopperManager(SerialPort port, Logger log) {
        // Uses 3 as the destination address.
        this(port, log, 3);
    }
    public HopperManager(SerialPort port, Logger log, int dest) {
        super(port, log, dest);
        port.setTimeout(2000);
        hoppers = new HashMap<Integer, HopperCommands>();
    }

    /**
     * Returns the same HopperCommands for repeated calls with one address. An address outside 3..9
     * makes the HopperCommands constructor throw, so nothing is cached for it.
     */
    public final HopperCommands requestBlock(int address) {
        HopperCommands hopper = hoppers.get(address);
        if (hopper == null) {
            hopper = new HopperCommands(connection, address, logger);
            hoppers.put(address, hopper);
        }
        return hopper;
    }

    private int requestAbsoluteCount(int hopperNo) throws IOException, NakException, BusyException {
        byte[] data = connection.send(207, encodeByte(hopperNo));
        logger.debug("requestAbsoluteCount: "+ ByteUtils.bytesToHexSpaced(data));
        // Only the first reply byte is used, as 0..255.
        return data[0] & 0xff;
    }

    private int requestCapacity(int hopperNo) throws IOException, NakException, BusyException {
        byte[] data = connection.send(186, encodeByte(hopperNo));
        logger.debug("requestCapacity: "+ByteUtils.bytesToHexSpaced(data));
        return data[0] & 0xff;
    }

    private int requestFloat(int hopperNo) throws IOException, NakException, BusyException {
        byte[] data = connection.send(174, encodeByte(hopperNo));
        logger.debug("requestFloat: "+ByteUtils.bytesToHexSpaced(data));
        return data[0] & 0xff;
    }

    private String requestHopperCoin() throws IOException, NakException, BusyException {
        byte[] data = connection.send(171, null);
        return new String(data);
    }

    /**
     * Reads a three-byte counter, least significant byte first.
     */
    private int readCounter() throws IOException, NakException, BusyException {
        byte[] data = connection.send(168, null);
        // For reply bytes 0x10 0x27 0x00 this gives 16 + 39*256 = 10000.
        return (data[0] & 0xff) + ((data[1] & 0xff ) << 8) + ((data[2] & 0xff ) << 16) ;
    }


    
    /**
     * Reads the label at the given position; returns null for an empty label.
     */
    private String readLabel(int position) throws IOException, NakException, BusyException {
        byte[] data = connection.send(131, new byte[]{(byte)position});
        try {
            String res = new String(data);
            // Six dots mark an empty slot; any exception from the conversion also yields null. The
            // bytes are decoded with the platform default charset.
            return ("......".equals(res)) ? null : res;
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] reset() throws IOException {
        return connection.sendEchoTest(253);
    }

}
