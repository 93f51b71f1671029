/*
 * Wraps one hopper on a shared ccTalk connection. Each operation is a single transceive call
 * addressed to that hopper, and the reply bytes are decoded into ints, byte arrays or small value
 * objects. HopperManager creates and caches one instance per address, so several instances may
 * share the same connection. Reply bytes are read as unsigned values by masking with 0xff. Most
 * decoders index the reply directly, so a reply shorter than expected surfaces as an
 * ArrayIndexOutOfBoundsException. The register logging methods work on bytes the caller has
 * already fetched and never use the connection.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.CcTalkConnection;
import ru.torteza.hardware.proto.cctalk.v2.NakException;

public final class HopperCommands {

    /**
     * Command header sent by setEncryptionKey; the other methods pass their headers as literals.
     */
    private static final int Header_SetBuffers = 167;

    /**
     * CC-Talk connection
     */
    private CcTalkConnection connection;
    /**
     * Hopper ID 0x03 .. 0x09
     */
    private int hopperId;
    /**
     * Receives the output of logRegisters and logRegistersVerbose; the command methods do not log.
     */
    private Logger logger;

    /**
     * All three arguments are checked before any field is set, so a failed check leaves no
     * half-built object. An address outside 3..9 is rejected with a NullPointerException carrying
     * the range message.
     */
    public HopperCommands(CcTalkConnection conn, int hopperId, Logger log) {
        if (conn == null) {
            throw new NullPointerException("Connection");
        }
        if (hopperId < 3 || hopperId > 9) {
            throw new NullPointerException("HopperId must be in range 3..9");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }

        this.connection = conn;
        this.hopperId = hopperId;
        this.logger = log;
    }

    /**
     * Needs at least four reply bytes, mapped in order to event count, coins remaining, coins paid
     * and coins unpaid, each 0..255.
     */
    public final HopperStatus getStatus() throws IOException, NakException, BusyException {
        byte[] data = connection.transceive(166, null, false, hopperId);
        return new HopperStatus(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff, data[3] & 0xff);
    }

    /**
     * Each key byte is sent inverted as 255 minus its value, so 0x10 goes out as 0xEF. The count
     * follows, cut to its low eight bits, so 300 becomes 44. Returns the first reply byte as
     * 0..255. A null key, or one not exactly eight bytes long, is rejected before anything is
     * sent.
     */
    public final int setEncryptionKey(byte[] key, int count) throws IOException, NakException, BusyException {
        if (key == null || key.length != 8) {
            throw new IllegalArgumentException("Key");
        }
        byte[] fd = new byte[9];
        for (int chi = 0; chi < 8; chi++) {
            fd[chi] = (byte) (255 - (key[chi] & 0xff));
        }
        fd[8] = (byte) count;

        byte[] data = connection.transceive(Header_SetBuffers, fd, false, hopperId);
        return data[0] & 0xff;
    }

    /**
     * Returns the raw reply bytes unchanged.
     */
    public final byte[] getBuildCode() throws IOException, NakException, BusyException {
        return connection.transceive(160, null, false, hopperId);
    }

    /**
     * Needs at least six reply bytes; connectorAddress comes from the last of them, matching the
     * last VariableSet constructor parameter.
     */
    public final VariableSet getVariables() throws IOException, NakException, BusyException {
        byte[] data = connection.transceive(247, null, false, hopperId);
        return new VariableSet(
                data[0] & 0xff, // currentLimit
                data[1] & 0xff, // motorStopDelay
                data[2] & 0xff, // payoutTimeout
                data[3] & 0xff, // maximumCurrentMeasured
                data[4] & 0xff, // supplyVoltage
                data[5] & 0xff  // connectorAddress
                );
    }

    /**
     * The reply is discarded; only a thrown exception signals failure.
     */
    public final void sendData(byte[] data) throws IOException, NakException, BusyException {
        connection.transceive(161, data, false, hopperId);
    }

    /**
     * Decodes bits 0, 1, 4 and 5 of the first reply byte. For 0x31 that gives near empty true,
     * near full false and both sensor support flags true.
     */
    private HiLoStatus getHiLoStatus() throws IOException, NakException, BusyException {
        byte[] data = connection.transceive(217, null, false, hopperId);
        
        return new HiLoStatus(
                (data[0] & 0x01)>>0 > 0,
                (data[0] & 0x02)>>1 > 0,
                (data[0] & 0x10)>>4> 0, 
                (data[0] & 0x20)>>5 > 0);

    }

    public final void reset() throws IOException, NakException, BusyException {
        connection.transceive(1, null, false, hopperId);
    }

    /**
     * Sends a fixed payout option set; the arguments are not used.
     */
    public final void setPayoutOptions(int currentLimit, int motorStopDelay, int payoutTimeout, boolean singleCoinMode) throws IOException, NakException, BusyException {
        connection.transceive(165, new byte[]{50, 0, 30, 0}, false, hopperId);
    }

    /**
     * Returns only the first reply byte, as 0..255.
     */
    public final int getPayoutStatus() throws IOException, NakException, BusyException {
        byte[] data = connection.transceive(172, null, false, hopperId);
        return data[0] & 0xff;
    }
    
    /**
     * Goes through send rather than transceive, so this instance's hopper address is not passed
     * with the request.
     */
    public final byte[] getRawData() throws IOException, NakException, BusyException {
        return connection.send(163, null);
    }

    /**
     * Enabling sends the single byte 0xA5 and disabling sends 0x00; no other value is sent.
     */
    public final void setPayoutEnabled(boolean enable) throws IOException, NakException, BusyException {
        connection.transceive(164, 
                new byte[]{ (enable)
                    ? (byte) 0xa5
                    : (byte) 0x00
                }, false, hopperId);
    }

    /**
     * Logs only the flags whose bits are set, under a header line for each register. Input that is
     * null or not exactly two bytes long is ignored without logging. For example, a first byte of
     * 0x41 logs the maximum current and power-up lines under Register 0.
     */
    public final void logRegisters(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }
        int r = regs[0] & 0xff;
        logger.info("Register 0");
        if ((r & (1)) > 0) {
            logger.info("  Absolute maximum current exceeded");
        }
        if ((r & (1 << 1)) > 0) {
            logger.info("  Payout timeout occurred");
        }
        if ((r & (1 << 2)) > 0) {
            logger.info("  Motor reversed during last payout to clear a jam ");
        }
        if ((r & (1 << 3)) > 0) {
            logger.info("  Opto fraud attempt, path blocked during idle");
        }
        if ((r & (1 << 4)) > 0) {
            logger.info("  Opto fraud attempt, short-circuit during idle");
        }
        if ((r & (1 << 5)) > 0) {
            logger.info("  Opto blocked permanently during payout");
        }
        if ((r & (1 << 6)) > 0) {
            logger.info("  Power-up detected");
        }
        if ((r & (1 << 7)) > 0) {
            logger.info("  Payout disabled");
        }
        logger.info("Register 1");

        r = regs[1] & 0xff;

        if ((r & 1) > 0) {
            logger.info("  Opto fraud attempt, short-circuit during payout");
        }
        if ((r & (1 << 1)) > 0) {
            logger.info("  Single coin payout mode");
        }
        if ((r & (1 << 2)) > 0) {
            logger.info("  Checksum A error");
        }
        if ((r & (1 << 3)) > 0) {
            logger.info("  Checksum B error");
        }
        if ((r & (1 << 4)) > 0) {
            logger.info("  Checksum C error");
        }
        if ((r & (1 << 5)) > 0) {
            logger.info("  Checksum D error");
        }
        if ((r & (1 << 6)) > 0) {
            logger.info("  Power fail during NV Memory write");
        }
        if ((r & (1 << 7)) > 0) {
            logger.info("  PIN number mechanism enabled");
        }
        logger.info("---");
    }

    /**
     * Same two-byte input rule as logRegisters, but logs every flag with true or false instead of
     * only the set ones.
     */
    private void logRegistersVerbose(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }
        int r = regs[0] & 0xff;
        logger.info("Register 0");
        logger.info("  Absolute maximum current exceeded:                " + ((r & 0x01) > 0));
        logger.info("  Payout timeout occurred:                          " + ((r & (1 << 1)) > 0));
        logger.info("  Motor reversed during last payout to clear a jam: " + ((r & (1 << 2)) > 0));
        logger.info("  Opto fraud attempt, path blocked during idle:     " + ((r & (1 << 3)) > 0));
        logger.info("  Opto fraud attempt, short-circuit during idle:    " + ((r & (1 << 4)) > 0));
        logger.info("  Opto blocked permanently during payout:           " + ((r & (1 << 5)) > 0));
        logger.info("  Power-up detected:                                " + ((r & (1 << 6)) > 0));
        logger.info("  Payout disabled:                                  " + ((r & (1 << 7)) > 0));
        logger.info("Register 1");

        r = regs[1] & 0xff;

        logger.info("  Opto fraud attempt, short-circuit during payout:  " + ((r & 0x01) > 0));
        logger.info("  Single coin payout mode:                          " + ((r & (1 << 1)) > 0));
        logger.info("  Checksum A error:                                 " + ((r & (1 << 2)) > 0));
        logger.info("  Checksum B error:                                 " + ((r & (1 << 3)) > 0));
        logger.info("  Checksum C error:                                 " + ((r & (1 << 4)) > 0));
        logger.info("  Checksum D error:                                 " + ((r & (1 << 5)) > 0));
        logger.info("  Power fail during NV Memory write:                " + ((r & (1 << 6)) > 0));
        logger.info("  PIN number mechanism enabled:                     " + ((r & (1 << 7)) > 0));
        logger.info("---");
    }

}
