/*
 * Holds ccTalk framing constants: prefix and sync codes, a length limit and a checksum seed.
 */
package ru.torteza.hardware.device.cashin.cctalk;

/**
 * Константы протокола ccTalk.
 */
public final class CcTalkConstants {

    private static int PREFIX_CODE = 0x02;

    private static int SYNC_CODE = 0x03;

    private static int LENGTH_LIMIT = 64;

    private static int CHECKSUM_SEED = 0x55;
}
