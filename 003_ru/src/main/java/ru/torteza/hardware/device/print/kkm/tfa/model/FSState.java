/*
 * A mutable holder for a snapshot of state: two bytes, two booleans, a flags byte, a date, a
 * number string and a long counter. Callers fill it through public setters. Only currentDoc,
 * openSession, lastDocDate and lastFDNumber have public getters. state, sendDocData, flags and
 * fsNumber can be read from outside only through toString. The static FLAG_ constants are plain
 * non-final ints kept alongside the instance fields.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Date;

public final class FSState {

    /**
     * FLAG_1 to FLAG_4 are the distinct single bits 1, 2, 4 and 8, so they can be combined with OR
     * without overlap. For example, FLAG_1 | FLAG_3 = 5.
     */
    private static int FLAG_1 = 1;

    private static int FLAG_2 = 2;

    private static int FLAG_3 = 4;

    private static int FLAG_4 = 8;

    private static int FLAG_5 = 0;

    private static int FLAG_6 = 1;

    private static int FLAG_7 = 2;

    private static int FLAG_8 = 4;

    private static int FLAG_9 = 8;

    private static int FLAG_10 = 0x10;

    /**
     * Unlike the groups above, FLAG_11 to FLAG_14 are not single bits. For example, FLAG_12 = 0x13
     * = 0x10 | 0x02 | 0x01, so it shares bits with FLAG_10, FLAG_7 and FLAG_6.
     */
    private static int FLAG_11 = 0x12;

    private static int FLAG_12 = 0x13;

    private static int FLAG_13 = 0x14;

    private static int FLAG_14 = 0x17;

    private static int FLAG_15 = 0x0;

    private static int FLAG_16 = 0x1;

    private static int FLAG_17 = 0x2;

    private static int FLAG_18 = 0x4;

    private static int FLAG_19 = 0x8;

    /**
     * 0x80 does not fit in a positive byte. Cast to byte it becomes -128, and that is the value
     * flags stores and toString prints.
     */
    private static int FLAG_20 = 0x80;

    private byte state;

    private byte currentDoc;

    private boolean sendDocData;

    private boolean openSession;

    /**
     * A Java byte is signed, so any value with bit 7 set reads back as negative. For example, 0x81
     * prints as -127.
     */
    private byte flags;

    /**
     * The Date is stored by reference, so changes the caller makes to it later also change this
     * state.
     */
    private Date lastDocDate;

    private String fsNumber;

    private long lastFDNumber;

    private byte getState() {
        return state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final byte getCurrentDoc() {
        return currentDoc;
    }

    public final void setCurrentDoc(byte currentDoc) {
        this.currentDoc = currentDoc;
    }

    private boolean getSendDocData() {
        return sendDocData;
    }

    public final void setSendDocData(boolean sendDocData) {
        this.sendDocData = sendDocData;
    }

    public final boolean getOpenSession() {
        return openSession;
    }

    public final void setOpenSession(boolean openSession) {
        this.openSession = openSession;
    }

    private byte getFlags() {
        return flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    public final Date getLastDocDate() {
        return lastDocDate;
    }

    public final void setLastDocDate(Date lastDocDate) {
        this.lastDocDate = lastDocDate;
    }

    private String getFsNumber() {
        return fsNumber;
    }

    public final void setFsNumber(String fsNumber) {
        this.fsNumber = fsNumber;
    }

    public final long getLastFDNumber() {
        return lastFDNumber;
    }

    public final void setLastFDNumber(long lastFDNumber) {
        this.lastFDNumber = lastFDNumber;
    }

    @Override
    public final String toString() {
        return "FSState{" + "state=" + state + ", currentDoc=" + currentDoc
            + ", sendDocData=" + sendDocData + ", openSession=" + openSession
            + ", flags=" + flags + ", lastDocDate=" + lastDocDate
            + ", fsNumber=" + fsNumber + ", lastFDNumber=" + lastFDNumber + '}';
    }
}
