/*
 * Immutable holder for the two integers parsed from a "+CSQ:" answer, rssi and ber, plus a
 * percentage derived from rssi.
 */
package ru.torteza.hardware.mod.gsm;

final class SignalLevel {
    private final int rssi;

    private final int ber;

    public SignalLevel(int rssi, int ber) {
        this.rssi = rssi;
        this.ber = ber;
    }

    private int getRssi() {
        return rssi;
    }

    private int getBer() {
        return ber;
    }

    private int getPercent() {
        // Scales rssi 0..30 to 0..100 with integer division, capped at 100; rssi 15 gives 50, and
        // 31 or 99 give 100.
        return Math.min((rssi * 100) / 30, 100);
    }

    @Override
    public final String toString() {
        return "SignalLevel{" +
                "rssi=" + rssi +
                ", ber=" + ber +
                '}';
    }
}
