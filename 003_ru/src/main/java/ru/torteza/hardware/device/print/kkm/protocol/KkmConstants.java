/*
 * Groups byte codes for modes, types, kinds, levels and flags, together with four Russian receipt
 * caption strings, as private static fields of a class that cannot be instantiated.
 */
package ru.torteza.hardware.device.print.kkm.protocol;

public final class KkmConstants {

    /**
     * modeOff and modeNone hold the same value 0, as do typeZero, kindZero, levelZero and flagZero
     * below.
     */
    private static byte modeOff = 0;
    private static byte modeNone = 0;
    private static byte modeOne = 1;
    private static byte modeTwo = 2;
    private static byte modeFour = 4;
    private static byte modeFive = 5;

    private static byte typeZero = 0;
    private static byte typeOne = 1;

    /** Надпись "Операции" */
    private static String labelOperations = "ОПЕРАЦИИ";
    /** Надпись "Комиссия" */
    private static String labelCommission = "КОМИССИЯ";
    /** Надпись "Наличные" */
    private static String labelCash = "НАЛИЧНЫЕ:";
    /** Надпись "Карта сдачи" */
    private static String labelChangeCard = "КАРТА СДАЧИ:";

    private static byte kindOne = 1;
    private static byte kindZero = 0;
    private static byte levelZero = 0;
    private static byte levelOne = 1;
    private static byte flagZero = 0;
    private static byte flagOne = 1;
    private static byte flagTwo = 2;

    /** Ctor */
    private KkmConstants() {
    }
}
