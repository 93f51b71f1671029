/*
 * UID provider backed by two fixed strings, checked at construction to be 16 and 24 characters
 * long.
 */
package ru.torteza.hdw.dev.epp;

public final class StaticUidStore implements UidStore {

    private final String uid16;
    private final String uid24;

    public StaticUidStore(String uid16, String uid24) {
        if (uid16 == null) {
            throw new NullPointerException("uid16");
        }
        // Lengths are counted in characters, not bytes.
        if (uid16.length() != 16) {
            throw new IllegalArgumentException("uid16 must have size 16 bytes");
        }
        if (uid24 == null) {
            throw new NullPointerException("uid24");
        }
        if (uid24.length() != 24) {
            throw new IllegalArgumentException("uid24 must have size 24 bytes");
        }
        this.uid16 = uid16;
        this.uid24 = uid24;
    }

    @Override
    public final byte[] getUid(int len)
            throws IllegalArgumentException, NullPointerException {
        // Only 16 and 24 are valid lengths; each call returns a new byte array from
        // String.getBytes in the platform default charset.
        switch (len) {
            case UID16_LENGTH:
                return uid16.getBytes();
            case UID24_LENGTH:
                return uid24.getBytes();
            default:
                throw new IllegalArgumentException("lenght must be 16 or 24 bytes");
        }
    }
}
