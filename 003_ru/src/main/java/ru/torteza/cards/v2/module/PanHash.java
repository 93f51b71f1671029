/*
 * Carries the MD5, SHA-1 and SHA-256 digests of a card PAN exactly as passed in, and prints them
 * as uppercase hex in toString.
 */
package ru.torteza.cards.v2.module;

/**
 * Хеш от Pan
 */
public class PanHash {
    private final byte[] md5;
    private final byte[] sha1;
    private final byte[] sha256;

    public PanHash(final byte[] md5, final byte[] sha1, final byte[] sha256) {
        this.md5 = md5;
        this.sha1 = sha1;
        this.sha256 = sha256;
    }

    public byte[] getMd5() {
        return md5;
    }

    public byte[] getSha1() {
        return sha1;
    }

    public byte[] getSha256() {
        return sha256;
    }

    String hex(final byte[] data) {
        // A missing digest prints as an empty string.
        if(data == null) return "";
        final StringBuilder str = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two uppercase digits, taken as unsigned: bytes 0x0A and 0xFF give
            // "0AFF".
            str.append(String.format("%02X", b));
        }
        return  str.toString();
    }

    @Override
    public String toString() {
        return "PanHash{" +
                "md5=" + hex(md5) +
                ", sha1=" + hex(sha1) +
                ", sha256=" + hex(sha256) +
                '}';
    }
}
