/*
 * Holds frame byte values that match the private copies in GptPacketLink, plus a null buffer
 * constant.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

public interface GptConstants {
    public static final int START_BYTE=0x02;
    public static final int ZERO=0x00;

    public static final int CODE_FF=0xFF;
    public static final int CODE_55=0x55;

    public static final byte[] NULL_BUFFER = null;
}
