package ru.torteza.hdw.dev.printer.kkm;

/**
 * The point's rules for the fiscal register's shift.
 */
public interface ShiftSettings {

    /**
     * Whether a shift that has run out (24 hours) is closed.
     */
    boolean isCloseShiftOnExpire();

    /**
     * Whether a new shift is opened right after one is closed.
     */
    boolean isOpenShiftAfterClose();
}
