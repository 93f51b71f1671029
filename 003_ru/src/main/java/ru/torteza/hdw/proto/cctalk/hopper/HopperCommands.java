/*
 * Binds one hopper address to a shared CcTalkConnection and turns most operations into a single
 * exchange call carrying a fixed header number and this hopper's id. Readers decode reply bytes as
 * unsigned values into HopperStatus, VariableSet and HiLoStatus, or return them raw. Writers send
 * small fixed-layout payloads. Two logging helpers expand a two-byte register reply into readable
 * flags. All fields are final and set once, so the methods share no changing state and need no
 * call order.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.proto.cctalk.CcTalkConnection;
import ru.torteza.io.ByteUtil;

public final class HopperCommands {
    private final CcTalkConnection connection;
    private final int hopperId;
    private final Logger logger;

    /**
     * All three arguments are checked up front, so every later call can rely on a non-null
     * connection and logger and an id in 3..9. A failed check throws IllegalArgumentException
     * before any field is assigned.
     */
    public HopperCommands(CcTalkConnection conn, int hopperId, Logger log) {
        if (conn == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        if (hopperId < 0x03 || hopperId > 0x09) {
            throw new IllegalArgumentException("HopperId must be in range 3..9, but has value: " + hopperId);
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.connection = conn;
        this.hopperId = hopperId;
        this.logger = log;
    }

    private HopperStatus readStatus() throws IOException {
        // The request carries no data. The first four reply bytes become the four HopperStatus
        // counts in constructor order, each 0..255. A reply shorter than four bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = connection.exchange(166, null, false, hopperId, null);
        return new HopperStatus(ByteUtil.toUnsignedInt(data[0]), ByteUtil.toUnsignedInt(data[1]), ByteUtil.toUnsignedInt(data[2]), ByteUtil.toUnsignedInt(data[3]));
    }


    /**
     * Sends an eight-byte key plus a count as one nine-byte payload and returns the first reply
     * byte as 0..255. A null key, or a key of any other length, is rejected before anything is
     * sent.
     */
    private int setKey(byte[] key, int count) throws IOException {
        if (key == null || key.length != 8) {
            throw new IllegalArgumentException("Key");
        }
        byte[] data = new byte[9];

        // key bytes are sent inverted
        for (int i = 0; i < 8; i++) {
            // toUnsignedInt brings the byte into 0..255 before subtracting, so a negative Java byte
            // inverts correctly. Example: key byte 0x12 is sent as 0xED.
            data[i] = ByteUtil.lowByte(0xFF - ByteUtil.toUnsignedInt(key[i]));
        }
        // The count goes last, in slot 8, after the eight key bytes.
        data[8] = ByteUtil.lowByte(count);

        data = connection.exchange(167, data, false, hopperId, null);
        return ByteUtil.toUnsignedInt(data[0]);
    }


    /**
     * Uses the same header as setKey but copies the three key bytes without inversion, so the
     * four-byte payload is key[0..2] followed by the count. A null key throws NullPointerException
     * at the length check.
     */
    private int setShortKey(byte[] key, int count) throws IOException {
        if (key.length != 3) {
            throw new IllegalArgumentException("Key");
        }
        byte[] data = new byte[4];

        System.arraycopy(key, 0, data, 0, key.length);
        data[3] = ByteUtil.lowByte(count);

        data = connection.exchange(167, data, false, hopperId, null);
        return ByteUtil.toUnsignedInt(data[0]);

    }

    /**
     * Returns the raw reply unparsed; callers must interpret the bytes themselves.
     */
    private byte[] readBuffer() throws IOException {
        return connection.exchange(160, null, false, hopperId, null);
    }

    /**
     * Also returns the raw reply with no decoding.
     */
    private byte[] readInfo() throws IOException {
        return connection.exchange(242, null, false, hopperId, null);
    }

    private VariableSet readVariableSet() throws IOException {
        byte[] data = connection.exchange(247, null, false, hopperId, null);
        // Reply bytes 0 to 5 map in order onto the six VariableSet constructor parameters, each
        // read as unsigned 0..255.
        return new VariableSet(ByteUtil.toUnsignedInt(data[0]), ByteUtil.toUnsignedInt(data[1]), ByteUtil.toUnsignedInt(data[2]),
                ByteUtil.toUnsignedInt(data[3]), ByteUtil.toUnsignedInt(data[4]), ByteUtil.toUnsignedInt(data[5]));
    }

    private void writeData(byte[] data) throws IOException {
        // Only exactly eight bytes are accepted, and the reply is discarded.
        if (data == null || data.length != 8) {
            throw new IllegalArgumentException("Data must be 8 bytes");
        }

        connection.exchange(161, data, false, hopperId, null);
    }

    /*
    0b00000001 - hopper is nearly empty
    0b00000010 - hopper is nearly full
    0b00010000 - low level sensor is supported
    0b00100000 - high level sensor is supported */

    private HiLoStatus readHiLoStatus() throws IOException {
        byte[] data = connection.exchange(217, null, false, hopperId, null);
        // Each flag tests one bit of the first reply byte against the masks listed above. For
        // example, a byte of 0x31 gives nearEmpty true, nearFull false and both sensor-support
        // flags true.
        return new HiLoStatus((data[0] & 0x01) > 0, (data[0] & 0x02) > 0,
                (data[0] & 0x10) > 0, (data[0] & 0x20) > 0);
    }

    private void reset() throws IOException {
        // Sends the header alone with no payload and ignores the reply.
        connection.exchange(1, null, false, hopperId, null);
    }

    /*
        byte 0: current limit
        byte 1: motor stop delay
        byte 2: payout timeout
        byte 3: single coin mode */
    private void setVariables(int currentLimit, int motorStopDelay, int payoutTimeout, boolean singleCoinMode) throws IOException {
        // The four values go out in the byte order documented above, each cut to one byte by
        // ByteUtil.lowByte. Single-coin mode is encoded as 1 or 0.
        connection.exchange(165, new byte[]{
                ByteUtil.lowByte(currentLimit),
                ByteUtil.lowByte(motorStopDelay),
                ByteUtil.lowByte(payoutTimeout),
                ByteUtil.lowByte(singleCoinMode ? 1 : 0)
        }, false, hopperId, null);
    }

    private int readPayoutLevel() throws IOException {
        byte[] data = connection.exchange(172, null, false, hopperId, null);
        // Only the first reply byte is used, read as 0..255.
        return ByteUtil.toUnsignedInt(data[0]);
    }

    private byte[] readStoredData() throws IOException {
        // Goes through sendCommandWithData rather than exchange, so no hopper id is passed with
        // this request.
        return connection.sendCommandWithData(163, null);
    }

    private void setEnabled(boolean enable) throws IOException {
        // The payload is one byte: 0xA5 when enabling and 0x00 when disabling.
        connection.exchange(164, new byte[]{enable ? (byte) 0xA5 : (byte) 0x00}, false, hopperId, null);
    }

    private void logRegisterDetails(byte[] regs) {
        // Anything other than a two-byte array is ignored without logging, so a malformed reply
        // produces no output at all.
        if (regs == null || regs.length != 2) {
            return;
        }

        // Each set bit logs its own indented line and clear bits log nothing. For example, 0x42
        // logs "Payout timeout occurred" and "Power-up detected".
        int reg0 = ByteUtil.toUnsignedInt(regs[0]);
        logger.info("Register 0: {}", ByteUtil.toHexString(new byte[]{regs[0]}));
        if ((reg0 & 0b00000001) != 0) {
            logger.info("    Absolute maximum current exceeded");
        }
        if ((reg0 & 0b00000010) != 0) {
            logger.info("    Payout timeout occurred");
        }
        if ((reg0 & 0b00000100) != 0) {
            logger.info("    Motor reversed during last payout to clear a jam ");
        }
        if ((reg0 & 0b00001000) != 0) {
            logger.info("    Opto fraud attempt, path blocked during idle");
        }
        if ((reg0 & 0b00010000) != 0) {
            logger.info("    Opto fraud attempt, short-circuit during idle");
        }
        if ((reg0 & 0b00100000) != 0) {
            logger.info("    Opto blocked permanently during payout");
        }
        if ((reg0 & 0b01000000) != 0) {
            logger.info("    Power-up detected");
        }
        if ((reg0 & 0b10000000) != 0) {
            logger.info("    Payout disabled");
        }

        // Register 1 is decoded the same way, from bit 0 upward.
        logger.info("Register 1: {}", ByteUtil.toHexString(new byte[]{regs[1]}));
        int reg1 = ByteUtil.toUnsignedInt(regs[1]);
        if ((reg1 & 0b00000001) != 0) {
            logger.info("    Opto fraud attempt, short-circuit during payout");
        }
        if ((reg1 & 0b00000010) != 0) {
            logger.info("    Single coin payout mode");
        }
        if ((reg1 & 0b00000100) != 0) {
            logger.info("    Checksum A error");
        }
        if ((reg1 & 0b00001000) != 0) {
            logger.info("    Checksum B error");
        }
        if ((reg1 & 0b00010000) != 0) {
            logger.info("    Checksum C error");
        }
        if ((reg1 & 0b00100000) != 0) {
            logger.info("    Checksum D error");
        }
        if ((reg1 & 0b01000000) != 0) {
            logger.info("    Power fail during NV Memory write");
        }
        if ((reg1 & 0b10000000) != 0) {
            logger.info("    PIN number mechanism enabled");
        }
        logger.info("---");
    }

    /**
     * Decodes the same bits as logRegisterDetails, but each of the sixteen bits gets a true or
     * false line, so the output length stays fixed whatever the values are.
     */
    private void logRegisterSummary(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }

        int reg0 = ByteUtil.toUnsignedInt(regs[0]);
        logger.info("Register 0");
        logger.info("  Absolute maximum current exceeded:                {}", (reg0 & 0b00000001) != 0);
        logger.info("  Payout timeout occurred:                          {}", (reg0 & 0b00000010) != 0);
        logger.info("  Motor reversed during last payout to clear a jam: {}", (reg0 & 0b00000100) != 0);
        logger.info("  Opto fraud attempt, path blocked during idle:     {}", (reg0 & 0b00001000) != 0);
        logger.info("  Opto fraud attempt, short-circuit during idle:    {}", (reg0 & 0b00010000) != 0);
        logger.info("  Opto blocked permanently during payout:           {}", (reg0 & 0b00100000) != 0);
        logger.info("  Power-up detected:                                {}", (reg0 & 0b01000000) != 0);
        logger.info("  Payout disabled:                                  {}", (reg0 & 0b10000000) != 0);

        logger.info("Register 1");
        int reg1 = ByteUtil.toUnsignedInt(regs[1]);
        logger.info("  Opto fraud attempt, short-circuit during payout:  {}", (reg1 & 0b00000001) != 0);
        logger.info("  Single coin payout mode:                          {}", (reg1 & 0b00000010) != 0);
        logger.info("  Checksum A error:                                 {}", (reg1 & 0b00000100) != 0);
        logger.info("  Checksum B error:                                 {}", (reg1 & 0b00001000) != 0);
        logger.info("  Checksum C error:                                 {}", (reg1 & 0b00010000) != 0);
        logger.info("  Checksum D error:                                 {}", (reg1 & 0b00100000) != 0);
        logger.info("  Power fail during NV Memory write:                {}", (reg1 & 0b01000000) != 0);
        logger.info("  PIN number mechanism enabled:                     {}", (reg1 & 0b10000000) != 0);
        logger.info("---");
    }
}
