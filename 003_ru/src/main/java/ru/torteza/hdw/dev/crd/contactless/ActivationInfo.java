/*
 * Holds the atq, sak and optional uid of an activated contactless card, built either from the
 * three values or by parsing a raw response buffer, and prints them for logging.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.io.ByteUtil;

/**
 * Описание инициализации бесконтактной карты.
 */
public final class ActivationInfo {
    private int atq;
    private int sak;
    /** Опциональный идентификатор; */
    private byte[] uid;

    /** Конструктор для ISO 14443-A. */
    private ActivationInfo(int atq, int sak, byte[] uid) {
        this.atq = atq;
        this.sak = sak;
        this.uid = uid;
    }

    private ActivationInfo(byte[] data) {
        if (data == null || data.length < 4) {
            throw new IllegalStateException("Data is not set");
        }
        // Byte 0 is skipped and bytes 1 and 2 form atq with the low byte first. For data {00, 04,
        // 00, 08}, atq is 0x04 + (0x00 << 8) = 4 and sak is 8.
        atq = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
        sak = data[3] & 0xff;
        // A fifth byte is read as the uid length, and that many bytes are copied from index 5 on.
        // With exactly four bytes, uid stays null.
        if (data.length > 4) {
            byte[] id = new byte[data[4]];
            System.arraycopy(data, 5, id, 0, id.length);
            uid = id;
        }
    }

    private int getAtq() {
        return atq;
    }

    private int getSak() {
        return sak;
    }

    private byte[] getUid() {
        return uid;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ActivateA{");
        sb.append("atq=").append(atq);
        sb.append(", sak=").append(sak);
        sb.append(", uid=").append(ByteUtil.toHexStringJoined(uid));
        sb.append('}');
        return sb.toString();
    }
}
