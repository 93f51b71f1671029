/*
 * Holds three digest byte arrays, storing and returning the same array references, and prints them
 * as uppercase hex in toString.
 */
package ru.torteza.cards.v2.module;

public class PanHash {
    private final byte[] md5;
    private final byte[] sha1;
    private final byte[] sha256;

    public PanHash(byte[] md5, byte[] sha1, byte[] sha256) {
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

    @Override
    public String toString() {
        return "PanHash{" +
                "md5=" + hex(md5) +
                ", sha1=" + hex(sha1) +
                ", sha256=" + hex(sha256) +
                '}';
    }

    String hex(byte[] data){
        // A missing digest prints as an empty string.
        if(data == null) return "";
        StringBuilder result = new StringBuilder();
        for(byte b : data){
            // %02X pads to two digits and treats negative bytes as unsigned, so bytes 0x0A and -1
            // give "0AFF".
            result.append(String.format("%02X",b));
        }

        return result.toString();
    }
}
