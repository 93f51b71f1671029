/*
 * Declares five private static integer values: 0, 2, 3, 64 and 85.
 */
package ru.torteza.hdw.proto.cctalk;

/**
 * Общие константы системы
 */
public final class CcTalkConstants {

    private static int VALUE_ZERO = 0;
    private static int VALUE_TWO = 2;
    private static int VALUE_THREE = 3;
    private static int VALUE_SIXTY_FOUR = 64;
    private static int VALUE_EIGHTY_FIVE = 85;
}
