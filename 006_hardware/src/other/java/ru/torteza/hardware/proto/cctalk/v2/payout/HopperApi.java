/*
 * Wraps one hopper's commands over a Connection shared with PayoutApi, which creates and caches
 * one instance per address. Each command method sends a numbered command to hopperId. It then
 * returns nothing, returns the raw reply, or builds a HopperStatus, VariableSet or HiLoStatus from
 * fixed reply byte positions. The two print methods send nothing: they turn a two-byte register
 * reply, such as the one from testHopper, into log lines.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.cctalk.v2.BusyException;
import ru.torteza.hardware.proto.cctalk.v2.Connection;
import ru.torteza.hardware.proto.cctalk.v2.NakException;
import ru.torteza.io.util.ByteUtils;

/**
 * Commands for one hopper on a shared connection; every request here is addressed to
 * hopperId. Reply bytes are read by index without length checks, so a shorter reply
 * ends in ArrayIndexOutOfBoundsException.
 */
public class HopperApi {

    private Connection conn;
    /**
     * Destination address for every request; the constructor accepts only 3..9.
     */
    private int hopperId;
    private Logger log;

    public HopperApi(Connection conn, int hopperId, Logger log) {
        if (conn == null) {
            throw new NullPointerException("Connection");
        }
        // Both bounds are inclusive, so 3 and 9 pass. 2 and 10 throw a NullPointerException that
        // carries the range message.
        if (hopperId < 3 || hopperId > 9) {
            throw new NullPointerException("HopperId must be in range 3..9");
        }
        if (log == null) {
            throw new NullPointerException("Logger");
        }
        this.conn = conn;
        this.hopperId = hopperId;
        this.log = log;
    }

    public HopperStatus requestHopperStatus() throws IOException, NakException, BusyException {
        // Reply bytes 0 to 3 become eventCount, payoutCoinsRemaining, coinsPaid and coinsUnpaid,
        // in that order.
        byte[] data = conn.sendMessage(166, null, false, hopperId, null);
        HopperStatus st = new HopperStatus(ByteUtils.toByte(data[0]), ByteUtils.toByte(data[1]), ByteUtils.toByte(data[2]), ByteUtils.toByte(data[3]));
        return st;
    }

    public int dispenseHopperCoins(byte[] key, int count) throws IOException, NakException, BusyException {
        // Only a key of exactly 8 bytes is accepted; null or any other length throws
        // IllegalArgumentException before anything is sent.
        if (key != null && key.length == 8) {
            // Nine-byte payload: eight transformed key bytes at indexes 0 to 7, then the count at
            // index 8.
            byte[] fd = new byte[9];
            // key bytes are sent inverted, followed by the coin count
            for (int i = 0; i < 8; i++) {
                fd[i] = ByteUtils.toByte(255 - ByteUtils.toByte(key[i]));
            }
            // The count takes a single payload byte, so values beyond one byte cannot be expressed
            // here.
            fd[8] = ByteUtils.toByte(count);
            byte[] data = conn.sendMessage(167, fd, false, hopperId, null);
            // Only the first reply byte is returned.
            return ByteUtils.toByte(data[0]);
        } else {
            throw new IllegalArgumentException("Key");
        }
    }

    public byte[] requestCipherKey() throws IOException, NakException, BusyException {
        // The reply is returned unchanged and its length is not checked. A reply other than 8
        // bytes, passed on as the key to dispenseHopperCoins, makes that method throw
        // IllegalArgumentException.
        byte[] data = conn.sendMessage(160, null, false, hopperId, null);
        return data;
    }

    public VariableSet requestVariableSet() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(247, null, false, hopperId, null);
        // Reply bytes 0 to 5 fill the six VariableSet fields in constructor order, from
        // currentLimit through connectorAddress.
        VariableSet vs = new VariableSet(ByteUtils.toByte(data[0]), ByteUtils.toByte(data[1]), ByteUtils.toByte(data[2]), ByteUtils.toByte(data[3]), ByteUtils.toByte(data[4]), ByteUtils.toByte(data[5]));
        return vs;
    }

    public void pumpRNG(byte[] data) throws IOException, NakException, BusyException {
        // The 8 bytes go out as given, unlike dispenseHopperCoins, which inverts its key.
        if (data != null && data.length == 8) {
            conn.sendMessage(161, data, false, hopperId, null);
        } else {
            throw new IllegalArgumentException("Data must be 8 bytes");
        }
    }

    public HiLoStatus requestHighLowStatus() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(217, null, false, hopperId, null);
        // Only the first reply byte is decoded: bit 0 is near-empty, bit 1 near-full, bit 4
        // low-sensor support and bit 5 high-sensor support, and other bits are ignored. For
        // example, 0x31 gives true, false, true, true.
        HiLoStatus st = new HiLoStatus((data[0] & 1) > 0, (data[0] & 0x02) > 0, (data[0] & 0x10) > 0, (data[0] & 0x20) > 0);
        return st;
    }

    public void resetDevice() throws IOException, NakException, BusyException {
        conn.sendMessage(1, null, false, hopperId, null);
    }

    /**
     * Sends four one-byte values in parameter order, with the flag as 1 or 0, and ignores the
     * reply. VariableSet reads back the first three values, but its measured current, supply
     * voltage and connector address cannot be set here.
     */
    public void modifyVarialbeSet(int currentLimit, int motorStopDelay, int payoutTimeout, boolean singleCoinMode) throws IOException, NakException, BusyException {
        conn.sendMessage(165, new byte[]{ByteUtils.toByte(currentLimit), ByteUtils.toByte(motorStopDelay), ByteUtils.toByte(payoutTimeout), ByteUtils.toByte(singleCoinMode ? 1 : 0)}, false, hopperId, null);
    }

    public int emergencyStop() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(172, null, false, hopperId, null);
        return ByteUtils.toByte(data[0]);

    }

    /**
     * Addressed to hopperId like the other requests. The raw
     * reply is returned, and the print methods accept it only when it is exactly two bytes.
     */
    public byte[] testHopper() throws IOException, NakException, BusyException {
        byte[] data = conn.sendMessage(163, null, false, hopperId, null);
        return data;
    }

    public void enableHopper(boolean enable) throws IOException, NakException, BusyException {
        // One-byte payload: 0xA5 enables and 0 disables; no other value is sent.
        conn.sendMessage(164, new byte[]{(byte) (enable ? 0xA5 : 0)}, false, hopperId, null);
    }

    public void printHopperRegisters(byte[] regs) {
        // Null or any length other than two is ignored, with no log line and no error.
        if (regs == null || regs.length != 2) {
            return;
        }
        // Only set bits are logged, from 0x01 up to 0x80, so a register with no bits set prints
        // just its heading.
        int r = ByteUtils.toByte(regs[0]);
        log.info("Register 0");
        if ((r & 0x01) > 0) {
            log.info("  Absolute maximum current exceeded");
        }
        if ((r & 0x02) > 0) {
            log.info("  Payout timeout occurred");
        }
        if ((r & 0x04) > 0) {
            log.info("  Motor reversed during last payout to clear a jam ");
        }
        if ((r & 0x08) > 0) {
            log.info("  Opto fraud attempt, path blocked during idle");
        }
        if ((r & 0x10) > 0) {
            log.info("  Opto fraud attempt, short-circuit during idle");
        }
        if ((r & 0x20) > 0) {
            log.info("  Opto blocked permanently during payout");
        }
        if ((r & 0x40) > 0) {
            log.info("  Power-up detected");
        }
        if ((r & 0x80) > 0) {
            log.info("  Payout disabled");
        }
        log.info("Register 1");
        r = ByteUtils.toByte(regs[1]);
        if ((r & 0x01) > 0) {
            log.info("  Opto fraud attempt, short-circuit during payout");
        }
        if ((r & 0x02) > 0) {
            log.info("  Single coin payout mode");
        }
        if ((r & 0x04) > 0) {
            log.info("  Checksum A error");
        }
        if ((r & 0x08) > 0) {
            log.info("  Checksum B error");
        }
        if ((r & 0x10) > 0) {
            log.info("  Checksum C error");
        }
        if ((r & 0x20) > 0) {
            log.info("  Checksum D error");
        }
        if ((r & 0x40) > 0) {
            log.info("  Power fail during NV Memory write");
        }
        if ((r & 0x80) > 0) {
            log.info("  PIN number mechanism enabled");
        }
        log.info("---");
    }

    /**
     * Same input rule and bit layout as printHopperRegisters, but every bit is logged as 1 or 0.
     * The output is always sixteen flag lines plus headings, whatever the values.
     */
    public void printFullHopperRegisters(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }
        int r = ByteUtils.toByte(regs[0]);
        log.info("Register 0");
        log.info("  Absolute maximum current exceeded:                " + ((r & 0x01) > 0 ? 1 : 0));
        log.info("  Payout timeout occurred:                          " + ((r & 0x02) > 0 ? 1 : 0));
        log.info("  Motor reversed during last payout to clear a jam: " + ((r & 0x04) > 0 ? 1 : 0));
        log.info("  Opto fraud attempt, path blocked during idle:     " + ((r & 0x08) > 0 ? 1 : 0));
        log.info("  Opto fraud attempt, short-circuit during idle:    " + ((r & 0x10) > 0 ? 1 : 0));
        log.info("  Opto blocked permanently during payout:           " + ((r & 0x20) > 0 ? 1 : 0));
        log.info("  Power-up detected:                                " + ((r & 0x40) > 0 ? 1 : 0));
        log.info("  Payout disabled:                                  " + ((r & 0x80) > 0 ? 1 : 0));
        log.info("Register 1");
        r = ByteUtils.toByte(regs[1]);
        log.info("  Opto fraud attempt, short-circuit during payout:  " + ((r & 0x01) > 0 ? 1 : 0));
        log.info("  Single coin payout mode:                          " + ((r & 0x02) > 0 ? 1 : 0));
        log.info("  Checksum A error:                                 " + ((r & 0x04) > 0 ? 1 : 0));
        log.info("  Checksum B error:                                 " + ((r & 0x08) > 0 ? 1 : 0));
        log.info("  Checksum C error:                                 " + ((r & 0x10) > 0 ? 1 : 0));
        log.info("  Checksum D error:                                 " + ((r & 0x20) > 0 ? 1 : 0));
        log.info("  Power fail during NV Memory write:                " + ((r & 0x40) > 0 ? 1 : 0));
        log.info("  PIN number mechanism enabled:                     " + ((r & 0x80) > 0 ? 1 : 0));
        log.info("---");
    }
}
