/*
 * Holds an immutable pair of a unit code and a value. The UNIT_ constants name the codes 0 to 9
 * that units is meant to match.
 */
package ru.torteza.hardware.proto.cctalk.v2.coinacceptor;

public class PoolingPriority {
    /**
     * The codes rise with unit size after the special case 0. The constructor does not check that
     * units is one of them.
     */
    public static final int UNIT_SPECIAL_CASE = 0;
    public static final int UNIT_MS = 1;
    public static final int UNIT_MSx10 = 2;
    public static final int UNIT_SEC = 3;
    public static final int UNIT_MIN = 4;
    public static final int UNIT_HOUR = 5;
    public static final int UNIT_DAYS = 6;
    public static final int UNIT_WEEKS = 7;
    public static final int UNIT_MONTHS = 8;
    public static final int UNIT_YEARS = 9;
    private final int units;
    private final int value;

    public PoolingPriority(int units, int value) {
        this.units = units;
        this.value = value;
    }

    public int getUnits() {
        return this.units;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "PoolingPriority{units=" + this.units + ", value=" + this.value + '}';
    }
}
