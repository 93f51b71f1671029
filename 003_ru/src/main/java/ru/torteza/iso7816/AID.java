package ru.torteza.iso7816;

import java.util.Arrays;

import ru.torteza.util.Util;

/**
 * Application identifier (ISO/IEC 7816-5): a 5-byte registered provider id (RID) and a
 * proprietary extension, 5 to 16 bytes in all.
 */
public class AID {

    private final byte[] aid;

    public AID(byte[] aid) {
        if (aid == null || aid.length < 5 || aid.length > 16) {
            throw new IllegalArgumentException("AID must be 5 to 16 bytes");
        }
        this.aid = aid.clone();
    }

    public AID(String hex) {
        this(Util.fromHexString(hex));
    }

    public byte[] getAIDBytes() {
        return aid.clone();
    }

    public byte[] getRIDBytes() {
        return Arrays.copyOf(aid, 5);
    }

    /**
     * Whether the card AID is this one, or, with partial matching, starts with it.
     */
    public boolean matches(byte[] cardAid, boolean partial) {
        if (partial) {
            return cardAid.length >= aid.length && Arrays.equals(aid, Arrays.copyOf(cardAid, aid.length));
        }
        return Arrays.equals(aid, cardAid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AID && Arrays.equals(aid, ((AID) o).aid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aid);
    }

    @Override
    public String toString() {
        return Util.byteArrayToHexString(aid);
    }
}
