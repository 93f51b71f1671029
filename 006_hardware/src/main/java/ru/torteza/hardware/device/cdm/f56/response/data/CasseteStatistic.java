package ru.torteza.hardware.device.cdm.f56.response.data;

/**
 * Статистика операций с кассетой/касетами
 *
 */
public class CasseteStatistic {

    public static final int NUMBER_OF_LENGTH_LONG_ERRORS = 0;
    public static final int NUMBER_OF_LENGTH_SHORT_ERRORS = 1;
    public static final int NUMBER_OF_THICKNESS_ERRORS = 3;
    public static final int NUMBER_OF_SPACING_ERRORS = 4;
    public static final int NUMBER_OF_PICK_FROM_WRONG_CASSETE_ERRORS = 5;
    public static final int NUMBER_OF_PICK_ERRORS_WHILE_BILLS_NOT_LOW = 6;
    public static final int NUMBER_OF_COUNT_UNMATCHED_ERRORS = 7;
    /**Число единичных повторных захватов банкнот**/
    public static final int NUMBER_OF_PICK_RETRIES = 8;
    public static final int NUMBER_OF_COUNT_RETRIES_BY_COUNT_ERROR = 9;
    public static final int NUMBER_OF_RETRIES_AFTER_AUTOREJECT = 10;
    public static final int NUMBER_OF_JAM_ERRORS = 11;
    /**
     * Indexes 2 and 12..15 have no named constant.
     */
    private final byte[] statistic = new byte[16];

    /**
     * Copies 16 bytes from pos, so data shorter than pos + 16 throws.
     */
    public CasseteStatistic(byte[] data, int pos) {
        System.arraycopy(data, pos, statistic, 0, statistic.length);
    }

    public int getValue(int statisticItem) {
        // The byte is read as unsigned, so stored values come back as 0..255, and an index
        // outside 0..15 throws.
        return statistic[statisticItem] & 0xFF;
    }
}
