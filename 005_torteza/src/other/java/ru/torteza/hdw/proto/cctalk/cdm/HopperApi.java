/*
 * Sends hopper commands over a shared Connection to one fixed device address and decodes the
 * replies into small value objects. Each command method makes a single conn.sendMessage call with
 * a command number, an optional payload and hopperId, then reads fixed positions of the returned
 * array, so a shorter reply throws ArrayIndexOutOfBoundsException. Dispensing needs a key: the
 * plain variant sends 0xFF minus each byte of an 8-byte key, while the Cube Mk2 variant copies a
 * 3-byte key unchanged. The two print methods only log the decoded bits of a 2-byte register pair.
 */
package ru.torteza.hdw.proto.cctalk.cdm;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.proto.cctalk.Connection;
import ru.torteza.io.utils.BU;

public class HopperApi {
    private final Connection conn;
    private final int hopperId;
    private final Logger log;

    public HopperApi(Connection conn, int hopperId, Logger log) {
        if (conn == null) {
            throw new NullPointerException("Connection");
        }
        // A hopperId outside 3..9, such as 2 or 10, throws NullPointerException carrying a range
        // message; all three checks run before any field is set.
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

    /**
     * Запрос состояния хоппера
     * @throws IOException
     */
    public HopperStatus requestHopperStatus() throws IOException {
        byte[] data = conn.sendMessage(166, null, false, hopperId, null);
        // Reply bytes 0 to 3 become event count, coins remaining, coins paid and coins unpaid in
        // that order, each passed through BU.c first.
        return new HopperStatus(BU.c(data[0]), BU.c(data[1]), BU.c(data[2]), BU.c(data[3]));
    }

    /**
     * ВЫДАТЬ МОНЕТЫ
     * @return coinsDispensed - кол-во выданных монет
     * @throws IOException
     */
    public int dispenseHopperCoins(byte[] key, int count) throws IOException {
        // The key must be exactly 8 bytes; a null key or any other length throws before anything
        // is sent.
        if (key == null || key.length != 8) {
            throw new IllegalArgumentException("Key");
        }
        byte[] fd = new byte[9];
        for (int i = 0; i < 8; i++) {
            // Each payload byte is 0xFF minus the key byte's value from BU.c; for example, key
            // byte 0x3C yields 0xC3.
            fd[i] = BU.c(0xFF - BU.c(key[i]));
        }
        // The count follows the eight transformed key bytes as the ninth byte, so the payload is
        // always 9 bytes long.
        fd[8] = BU.c(count);

        byte[] data = conn.sendMessage(167, fd, false, hopperId, null);
        // Only the first reply byte is read, and it is returned as the dispensed count.
        return BU.c(data[0]);
    }

    public int dispenseHopperCoinsCubeMk2(byte[] key, int count) throws IOException {
        // There is no null check here, so a null key throws NullPointerException; any length other
        // than 3 throws IllegalArgumentException.
        if (key.length != 3) {
            throw new IllegalArgumentException("Key");
        }

        byte[] fd = new byte[4];
        // The 3 key bytes are copied as they are, not transformed, and the count goes in byte 3;
        // command 167, the same one dispenseHopperCoins sends, then carries this 4-byte payload.
        System.arraycopy(key, 0, fd, 0, key.length);
        fd[3] = BU.c(count);

        byte[] data = conn.sendMessage(167, fd, false, hopperId, null);
        return BU.c(data[0]);
    }

    /**
     * Запрос ключа шифрования
     * @return ключ шифрования
     * @throws IOException
     */
    public byte[] requestCipherKey() throws IOException {
        // The whole reply array is returned as the key, with no length check or decoding.
        return conn.sendMessage(160, null, false, hopperId, null);
    }

    public VariableSet requestVariableSet() throws IOException {
        byte[] data = conn.sendMessage(247, null, false, hopperId, null);
        // Six reply bytes map in order to the VariableSet constructor parameters.
        return new VariableSet(BU.c(data[0]), BU.c(data[1]), BU.c(data[2]), BU.c(data[3]), BU.c(data[4]), BU.c(data[5]));
    }

    /**
     * Закачка ключа (seed) генератора случайных чисел.
     * seed - 8 байт
     */
    public void pumpRNG(byte[] data) throws IOException {
        // The seed must be exactly 8 bytes; it is sent unchanged with command 161 and any reply is
        // discarded.
        if (data == null || data.length != 8) {
            throw new IllegalArgumentException("Data must be 8 bytes");
        }
        conn.sendMessage(161, data, false, hopperId, null);
    }


    public HiLoStatus requestHighLowStatus() throws IOException {
        byte[] data = conn.sendMessage(217, null, false, hopperId, null);
        // Only the first reply byte is examined: 0x01 means near empty, 0x02 near full, 0x10 low
        // sensor supported and 0x20 high sensor supported. For example, 0x31 gives near empty with
        // both sensors supported.
        return new HiLoStatus((data[0] & 0x01) > 0,
                (data[0] & 0x02) > 0,
                (data[0] & 0x10) > 0,
                (data[0] & 0x20) > 0);
    }

    public void resetDevice() throws IOException {
        // Command 1 goes out with no payload, and any reply is ignored.
        conn.sendMessage(1, null, false, hopperId, null);
    }

    /**
     * Модификация параметров
     * @param currentLimit ( 0x00 = 1000mA, 0x01 = 1100mA, ... )
     * @param motorStopDelay ( 0x00 = 20 mS, 0x01 = 30 mS, ... )
     * @param payoutTimeout ( 0x00 = 20 S, 0x01 = 30 S, ... )
     * @param singleCoinMode ( false = multi coin payout, true = single coin mode )
     * @throws IOException
     */
    public void modifyVarialbeSet(int currentLimit, int motorStopDelay, int payoutTimeout, boolean singleCoinMode)
            throws IOException
    {
        // Four bytes are sent in order: the current limit code, the motor stop delay code, the
        // payout timeout code, then 1 or 0 for single-coin mode. The codes pass through BU.c
        // without range checks.
        conn.sendMessage(165,
                        new byte[] {BU.c(currentLimit),
                                    BU.c(motorStopDelay),
                                    BU.c(payoutTimeout),
                                    BU.c((singleCoinMode ? 0x01 : 0x00))}, 
                        false, hopperId, null);
    }

    /**
     * Аварийный останов выдачи
     * @return Кол-во монет, оставшихся в тракте
     * @throws IOException
     */
    public int emergencyStop() throws IOException {
        // Only the first reply byte is read.
        byte[] data = conn.sendMessage(172, null, false, hopperId, null);
        return BU.c(data[0]);
    }

    public byte[] testHopper() throws IOException {
        // Sent to hopperId like the other commands here; the bytes are returned as received.
        byte[] data = conn.sendMessage(163, null, false, hopperId, null);
        return data;
    }

    public void enableHopper(boolean enable) throws IOException {
        // Enabling sends the single byte 0xA5; disabling sends 0x00.
        conn.sendMessage(164, new byte[]{(enable ? (byte) 0xA5 : 0x00)}, false, hopperId, null);
    }

    /**
     * Does nothing unless regs holds exactly two bytes. Each set bit of register 0 and then of
     * register 1 logs one line, so a zero register logs only its hex header.
     */
    public void printHopperRegisters(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }
        // The register byte is converted with BU.c into an int before masking, and every bit test
        // below works on that int.
        int r = BU.c(regs[0]);

        log.info("Register 0: " + BU.toHex(regs[0]));
        if ((r & 0x01) != 0) {
            log.info("    Absolute maximum current exceeded");
        }
        if ((r & 0x02) != 0) {
            log.info("    Payout timeout occurred");
        }
        if ((r & 0x04) != 0) {
            log.info("    Motor reversed during last payout to clear a jam ");
        }
        if ((r & 0x08) != 0) {
            log.info("    Opto fraud attempt, path blocked during idle");
        }
        if ((r & 0x10) != 0) {
            log.info("    Opto fraud attempt, short-circuit during idle");
        }
        if ((r & 0x20) != 0) {
            log.info("    Opto blocked permanently during payout");
        }
        if ((r & 0x40) != 0) {
            log.info("    Power-up detected");
        }
        if ((r & 0x80) != 0) {
            log.info("    Payout disabled");
        }


        log.info("Register 1: " + BU.toHex(regs[1]));
        // The header above already logged regs[1] directly, so r is reloaded only for the bit
        // tests that follow.
        r = BU.c(regs[1]);

        if ((r & 0x01) != 0) {
            log.info("    Opto fraud attempt, short-circuit during payout");
        }
        if ((r & 0x02) != 0) {
            log.info("    Single coin payout mode");
        }
        if ((r & 0x04) != 0) {
            log.info("    Checksum A error");
        }
        if ((r & 0x08) != 0) {
            log.info("    Checksum B error");
        }
        if ((r & 0x10) != 0) {
            log.info("    Checksum C error");
        }
        if ((r & 0x20) != 0) {
            log.info("    Checksum D error");
        }
        if ((r & 0x40) != 0) {
            log.info("    Power fail during NV Memory write");
        }
        if ((r & 0x80) != 0) {
            log.info("    PIN number mechanism enabled");
        }
        log.info("---");
    }

    /**
     * Uses the same two-byte guard and bit layout as printHopperRegisters, but logs every flag as
     * true or false instead of only the set ones, giving 16 flag lines plus headers and a closing
     * line.
     */
    public void printFullHopperRegisters(byte[] regs) {
        if (regs == null || regs.length != 2) {
            return;
        }
        int r = BU.c(regs[0]);

        log.info("Register 0");
        log.info("  Absolute maximum current exceeded:                " + ((r & 0x01) != 0));
        log.info("  Payout timeout occurred:                          " + ((r & 0x02) != 0));
        log.info("  Motor reversed during last payout to clear a jam: " + ((r & 0x04) != 0));
        log.info("  Opto fraud attempt, path blocked during idle:     " + ((r & 0x08) != 0));
        log.info("  Opto fraud attempt, short-circuit during idle:    " + ((r & 0x10) != 0));
        log.info("  Opto blocked permanently during payout:           " + ((r & 0x20) != 0));
        log.info("  Power-up detected:                                " + ((r & 0x40) != 0));
        log.info("  Payout disabled:                                  " + ((r & 0x80) != 0));


        log.info("Register 1");
        r = BU.c(regs[1]);

        log.info("  Opto fraud attempt, short-circuit during payout:  " + ((r & 0x01) != 0));
        log.info("  Single coin payout mode:                          " + ((r & 0x02) != 0));
        log.info("  Checksum A error:                                 " + ((r & 0x04) != 0));
        log.info("  Checksum B error:                                 " + ((r & 0x08) != 0));
        log.info("  Checksum C error:                                 " + ((r & 0x10) != 0));
        log.info("  Checksum D error:                                 " + ((r & 0x20) != 0));
        log.info("  Power fail during NV Memory write:                " + ((r & 0x40) != 0));
        log.info("  PIN number mechanism enabled:                     " + ((r & 0x80) != 0));
        log.info("---");
    }
}
