/*
 * Integer codes for bill validator events: enable, insert, stacked, and several reject reasons.
 */
package ru.torteza.hdw.dev.cashacc;

public interface Event {
    public static final int ENABLE = 0;

    /**
     * Codes run from 0 to 8; each REJECT code names a different cause of rejection.
     */
    public static final int INSERT = 1;

    public static final int REJECT_COMMON = 2;

    public static final int REJECT_OPTIC = 3;

    public static final int REJECT_LENGTH = 4;

    public static final int REJECT_VERIFY = 5;

    public static final int REJECT_TRANSPORT = 6;

    public static final int STACKED = 7;

    public static final int REJECT_NOT_PERMIT = 8;
}
