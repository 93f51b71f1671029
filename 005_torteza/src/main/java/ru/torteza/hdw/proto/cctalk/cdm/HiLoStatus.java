/*
 * Immutable result of the high/low status request, holding four flags: near empty, near full, and
 * whether the low and high sensors are supported. HopperApi.requestHighLowStatus reads them from
 * bits 0x01, 0x02, 0x10 and 0x20 of the first reply byte.
 */
package ru.torteza.hdw.proto.cctalk.cdm;

/**
 * Result of request high and low status
 */
public class HiLoStatus {
    private final boolean nearEmprty;
    private final boolean nearFull;
    private final boolean lowSensorSupport;
    private final boolean highSensorSupport;

    /**
     * The parameter order puts low sensor support before high sensor support, while the getters
     * list high first, so callers must match this order.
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
