/*
 * Immutable holder for the four flags that HopperApi.requestHighLowStatus decodes from the first
 * reply byte: two level readings and two sensor-support flags, set once in the constructor and
 * only read afterwards.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

public class HiLoStatus {

    private final boolean nearEmprty;
    private final boolean nearFull;
    private final boolean lowSensorSupport;
    private final boolean highSensorSupport;

    /**
     * The argument order is near-empty, near-full, low-sensor support, then high-sensor support,
     * matching bits 0, 1, 4 and 5 of the reply byte; the getters list the two support flags the
     * other way round.
     */
    public HiLoStatus(boolean nearEmprty, boolean nearFull, boolean lowSensorSupport, boolean highSensorSupport) {
        this.nearEmprty = nearEmprty;
        this.nearFull = nearFull;
        this.lowSensorSupport = lowSensorSupport;
        this.highSensorSupport = highSensorSupport;
    }

    public boolean isNearEmprty() {
        return nearEmprty;
    }

    public boolean isNearFull() {
        return nearFull;
    }

    public boolean isHighSensorSupport() {
        return highSensorSupport;
    }

    public boolean isLowSensorSupport() {
        return lowSensorSupport;
    }

    @Override
    public String toString() {
        return "HiLoStatus{" + "nearEmprty=" + nearEmprty + ", nearFull=" + nearFull + ", lowSensorSupport=" + lowSensorSupport + ", highSensorSupport=" + highSensorSupport + '}';
    }

}
