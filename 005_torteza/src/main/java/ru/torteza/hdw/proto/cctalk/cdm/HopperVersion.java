package ru.torteza.hdw.proto.cctalk.cdm;

/**
 * Версия схемы хоппера
 */
public class HopperVersion {

    /**
     * Codes are plain ints 0, 1 and 2, not an enum.
     */
    public static final int SCH1 = 0;

    /**
     * Индикация захвата
     */
    public static final int SCH2 = 1;

    /**
     * Новая схема
     */
    public static final int SCH3 = 2;
}
