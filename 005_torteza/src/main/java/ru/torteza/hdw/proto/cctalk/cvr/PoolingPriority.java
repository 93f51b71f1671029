/*
 * Holds a polling interval read from a device as a units code and a numeric value, as built by
 * CoinAcceptorApi.requestPoolingPriority from two reply bytes.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

public class PoolingPriority {
    /**
     * The UNIT constants name units codes 0 through 9, but the constructor stores any int without
     * checking it against them.
     */
    public static final int UNIT_SPECIAL_CASE = 0x00;
    public static final int UNIT_MS = 0x01;
    public static final int UNIT_MSx10 = 0x02;
    public static final int UNIT_SEC = 0x03;
    public static final int UNIT_MIN = 0x04;
    public static final int UNIT_HOUR = 0x05;
    public static final int UNIT_DAYS = 0x06;
    public static final int UNIT_WEEKS = 0x07;
    public static final int UNIT_MONTHS = 0x08;
    public static final int UNIT_YEARS = 0x09;

    private final int units;
    private final int value;

    public PoolingPriority(int units, int value) {
        this.units = units;
        this.value = value;
    }

    public int getUnits() {
        return units;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "PoolingPriority{" + "units=" + units + ", value=" + value + '}';
    }
}
