package ru.torteza.hdw.dev.acceptor;

/**
 * Режим приёма.
 *
 */
public interface Mode  {

    /* --- РЕЖИМ ПРИЁМА --- */

    /** Состояние режима ПРИЁМ = ВЫКЛЮЧЕН. */
    public static final int MODE_OFF = 0b00;
    /** Состояние режима ПРИЁМ = ВКЛЮЧЕН */
    public static final int MODE_ON = 0b01;

    /**
     * MODE_OFF is 0b00 and MODE_ON is 0b01, so only the low bit differs.
     */
    void apply();

}
