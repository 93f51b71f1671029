/*
 * Value object pairing a status code with a sub-status code. Both are plain ints that stay 0 until
 * set. Equality, hashing and hex formatting all depend on the pair alone, so two instances with
 * equal codes count as the same status in hash-based collections.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

public final class CcnetStatus {

    /**
     * Each name carries the decimal value of its hexadecimal constant; for example, code65 holds
     * 0x41 and code155 holds 0x9b.
     */
    private static int code16 = 0x10;
    private static int code17 = 0x11;
    private static int code18 = 0x12;
    private static int code19 = 0x13;
    private static int code20 = 0x14;
    private static int code21 = 0x15;
    private static int code23 = 0x17;
    private static int code24 = 0x18;
    private static int code25 = 0x19;
    private static int code26 = 0x1a;
    private static int code27 = 0x1b;
    private static int code28 = 0x1c;
    private static int code65 = 0x41;
    private static int code66 = 0x42;
    private static int code67 = 0x43;
    private static int code68 = 0x44;
    private static int code69 = 0x45;
    private static int code70 = 0x46;
    private static int code71 = 0x47;
    private static int code128 = 0x80;
    private static int code129 = 0x81;
    private static int code130 = 0x82;
    private static int code34 = 0x22;
    private static int code80 = 0x50;
    private static int code81 = 0x51;
    private static int code82 = 0x52;
    private static int code83 = 0x53;
    private static int code84 = 0x54;
    private static int code85 = 0x55;
    private static int code86 = 0x56;
    private static int code95 = 0x5f;
    private static int code155 = 0x9b;
    private static int code96 = 0x60;
    private static int code97 = 0x61;
    private static int code98 = 0x62;
    private static int code99 = 0x63;
    private static int code100 = 0x64;
    private static int code101 = 0x65;
    private static int code102 = 0x66;
    private static int code103 = 0x67;
    private static int code104 = 0x68;
    private static int code106 = 0x6a;
    private static int code108 = 0x6c;
    private static int code109 = 0x6d;
    private static int code146 = 0x92;
    private static int code147 = 0x93;
    private static int code148 = 0x94;
    private static int code149 = 0x95;

    private int status;
    private int subStatus;

    public final int getStatus() {
        return status;
    }

    /**
     * No range check is made, so any int is stored as given.
     */
    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getSubStatus() {
        return subStatus;
    }

    public final void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison keeps equals symmetric. Because the class is final, only
        // CcnetStatus instances can match.
        if (obj.getClass() != getClass()) {
            return false;
        }
        CcnetStatus cs = (CcnetStatus) obj;
        return this.status == cs.status && this.subStatus == cs.subStatus;
    }

    @Override
    public final int hashCode() {
        // For status 0x14 and sub-status 0 the hash is (237 + 20) * 79 + 0 = 20303. Swapping the
        // two values gives 237 * 79 + 20 = 18743, so order matters.
        int hash = 237 + this.status;
        hash = 79 * hash + this.subStatus;
        return hash;
    }

    @Override
    public final String toString() {
        // %02x pads to at least two lowercase hex digits, so 5 prints as 0x05. Values above 0xff
        // print with more digits, and negative ints print as eight hex digits.
        return String.format("CcnetStatus[status=0x%02x,substatus=0x%02x]",
                this.status, this.subStatus);
    }
}
