/*
 * Turns a 430-byte session record into a Session by first checking the length, the version byte
 * and a trailing checksum, and only then reading each field at a fixed offset. Blocks are handed
 * to ComepayUtil, SessionReg, SumTax and PayInOut with absolute offsets into the same array.
 * Getters return the stored arrays and objects themselves, not copies.
 */
package ru.torteza.hardware.device.print.kkm.comepay.report;

import java.util.Arrays;
import java.util.Date;

import ru.torteza.hardware.device.print.kkm.comepay.ComepayUtil;

public class Session {

    private Date opened;
    private Date closed;
    private Date writeDate;
    private SessionReg reg;
    private SumTax docSum;
    private byte docOpened;
    private byte status;
    private PayInOut payInOut;
    /**
     * Four rows of four values, filled row by row by parse.
     */
    private long[][] payments;

    private long[] discounts;
    private long reward;
    private int annulCount;
    private byte recovered;
    private long billSumm;

    public static Session parse(byte[] src) throws Exception {
        if (src == null) {
            throw new NullPointerException("Session bytes");
        }
        // Every offset below assumes exactly 430 bytes, with the last two holding the checksum.
        if (src.length != 430) {
            throw new IllegalArgumentException("Session bytes len=" + src.length + ". Must be 430.");
        }
        // Byte 2 holds the version; bytes 0 and 1 are not read.
        if (src[2] != 1) {
            throw new IllegalArgumentException("Session version=" + src[2] + ". Must be 1.");
        }

        // The stored checksum is little-endian at 428..429 and is compared with findCrc over bytes
        // 0..427.
        if (ComepayUtil.parseShort(src, src.length - 2) != findCrc(src, src.length - 2)) {
            throw new IllegalArgumentException("CRC not corect");
        }
        Session session = new Session();
        // The two date-times take 3..9 and 10..16, and the write date takes 17..20.
        session.setOpened(ComepayUtil.parseDateTime(src, 3));
        session.setClosed(ComepayUtil.parseDateTime(src, 10));
        session.setWriteDate(ComepayUtil.parseDate(src, 17));
        // The register block spans 21..198, so the document sums start right after it at 199 and
        // run to 238.
        session.setReg(SessionReg.parse(src, 21));
        session.setDocSum(SumTax.parse(src, 199));
        session.setDocOpened(src[239]);
        session.setStatus(src[240]);
        session.setPayInOut(PayInOut.parse(src, 241));
        long[][] payments = new long[4][4];

        for (int i = 0; i < 16; i++) {
            // Index i maps to row i/4, column i%4, so i=5 lands in payments[1][1] at offset 309;
            // the sixteen values end at 396.
            payments[i / 4][i % 4] = ComepayUtil.parseLong(src, 269 + i * 8, 8);
        }
        session.setPayments(payments);
        long[] discounts = new long[2];
        for (int i = 0; i < 2; i++) {
            // Discounts take 397..412, then reward 413..420, annul count 421..422, the recovered
            // flag 423, and a 4-byte bill sum 424..427 just before the checksum.
            discounts[i] = ComepayUtil.parseLong(src, 397 + i * 8, 8);
        }
        session.setDiscounts(discounts);
        session.setReward(ComepayUtil.parseLong(src, 413, 8));
        session.setAnnulCount(ComepayUtil.parseShort(src, 421));
        session.setRecovered(src[423]);
        session.setBillSumm(ComepayUtil.parseLong(src, 424));
        return session;
    }

    public Date getOpened() {
        return opened;
    }

    public void setOpened(Date opened) {
        this.opened = opened;
    }

    public Date getClosed() {
        return closed;
    }

    public void setClosed(Date closed) {
        this.closed = closed;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public SessionReg getReg() {
        return reg;
    }

    public void setReg(SessionReg reg) {
        this.reg = reg;
    }

    public SumTax getDocSum() {
        return docSum;
    }

    public void setDocSum(SumTax docSum) {
        this.docSum = docSum;
    }

    public byte getDocOpened() {
        return docOpened;
    }

    public void setDocOpened(byte docOpened) {
        this.docOpened = docOpened;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public PayInOut getPayInOut() {
        return payInOut;
    }

    public void setPayInOut(PayInOut payInOut) {
        this.payInOut = payInOut;
    }

    public long[][] getPayments() {
        return payments;
    }

    public void setPayments(long[][] payments) {
        this.payments = payments;
    }

    public long[] getDiscounts() {
        return discounts;
    }

    public void setDiscounts(long[] discounts) {
        this.discounts = discounts;
    }

    public long getReward() {
        return reward;
    }

    public void setReward(long reward) {
        this.reward = reward;
    }

    public int getAnnulCount() {
        return annulCount;
    }

    public void setAnnulCount(int annulCount) {
        this.annulCount = annulCount;
    }

    public byte getRecovered() {
        return recovered;
    }

    public void setRecovered(byte recovered) {
        this.recovered = recovered;
    }

    public long getBillSumm() {
        return billSumm;
    }

    public void setBillSumm(long billSumm) {
        this.billSumm = billSumm;
    }

    // 16-bit rotating checksum over the first size bytes
    private static int findCrc(byte[] src, int size) {
        // Each step shifts the sum left by one, shifting in a 1 only when the top bit was clear,
        // keeps 16 bits, then XORs the next byte; starting from 0 with byte 0x05 the sum becomes
        // 1, then 4.
        int crc = 0;
        for (int i = 0; i < size; i++) {
            if ((crc & 0x8000) != 0) {
                crc = crc << 1;
            } else {
                crc = crc << 1 | 1;
            }
            crc &= 0xFFFF;
            crc ^= src[i] & 0xFF;
        }
        return crc;
    }

    @Override
    public String toString() {
        return "Session{" +
                "\n opened=" + opened +
                ",\n closed=" + closed +
                ",\n writeDate=" + writeDate +
                ",\n reg=" + reg +
                ",\n docSum=" + docSum +
                ",\n docOpened=" + docOpened +
                ",\n status=" + status +
                ",\n payInOut=" + payInOut +
                ",\n payments=" + Arrays.toString(payments[0]) + ", " + Arrays.toString(payments[1]) + ", " + Arrays.toString(payments[2]) + ", " + Arrays.toString(payments[3]) +
                ",\n discounts=" + Arrays.toString(discounts) +
                ",\n reward=" + reward +
                ",\n annulCount=" + annulCount +
                ",\n recovered=" + recovered +
                ",\n billSumm=" + billSumm +
                '}';
    }
}
