/*
 * Builds a three-byte value whose last byte is the code of a CVMResult. getBytes and toString both
 * emit the bytes in the order first, second, third.
 */
package ru.torteza.emv;

import ru.torteza.util.Util;

/**
 * Cardholder Verification Method (CVM) Results
 */
public class CVMResults {

    public enum CVMResult {
        Unknown(0), Failed(1), Successful(2);

        private final int code;

        CVMResult(int code) {
            this.code = code;
        }

        public final byte getByte() {
            return (byte) code;
        }

    }


    private final byte firstByte;
    private final byte secondByte;
    private final byte thirdByte;

    /**
     * This form fixes the first byte at 0x3F and the second at 0, so CVMResult.Successful gives 3F
     * 00 02; a null result throws NullPointerException at getByte.
     */
    public CVMResults(CVMResult result) {
        this.firstByte = (byte) 0x3F;
        this.secondByte = 0;
        this.thirdByte = result.getByte();
    }

    public CVMResults(byte firstByte, byte secondByte, CVMResult result) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = result.getByte();
    }

    public byte[] getBytes() {
        // Returns a new array on each call, so callers may change it without touching this object.
        return new byte[]{firstByte, secondByte, thirdByte};
    }

    @Override
    public String toString() {
        return "CVMResults[" + Util.byteArrayToHexString(new byte[]{firstByte, secondByte, thirdByte}) + ']';
    }

}
